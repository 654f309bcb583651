/*
 * At form initialization, copies the "queryparam" custom parameter from the show parameter into
 * the page cache, storing the same string under both "queryparam" and "qFilter".
 */
package kd.tmc.mon.report.qing;

import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class FinProductSumQingAnlsFormPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        //查询条件
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String queryparam = (String)formShowParameter.getCustomParam("queryparam");
        this.getPageCache().put("queryparam", queryparam);
        this.getPageCache().put("qFilter", queryparam);
    }
}
