/*
 * Supplies a list report whose rows all come from CPevalutionService.getDataByParam. getColumns
 * relabels two columns from the converted query parameters. The first column reads supplier name
 * or customer name, depending on recpayertype. The third column reads a converted business-volume
 * caption that names the report currency and a ten-thousand unit.
 */
package kd.tmc.mon.report.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.mon.report.helper.ReportCommonHelper;
import kd.tmc.mon.report.service.CPevalutionService;

public class CPevalutionDataListPlugin extends AbstractTmcListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object paramObject) throws Throwable {

        return CPevalutionService.getDataByParam(reportQueryParam, true);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = this.getQueryParam();
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
        // recpayertype must be present, because equals on a null value throws. Exactly
        // "bd_supplier" gives the supplier caption, and any other value gives the customer
        // caption.
        String recpayertype = (String) paramMap.get("recpayertype");
        String namecaption = recpayertype.equals("bd_supplier") ? ResManager.loadKDString("供应商名称", "CPevalutionDataList_2", "tmc-mon-report", new Object[0]) : ResManager.loadKDString("客户名称", "CPevalutionDataList_3", "tmc-mon-report", new Object[0]);
        // Captions are set by position, so the column list must keep the name column at index 0
        // and the amount column at index 2.
        columns.get(0).setCaption(new LocaleString(namecaption));
        columns.get(2).setCaption(new LocaleString(getReportCurrentAndCycle(paramMap)));
        return columns;
    }

    /**
     * Joins the caption as label, currency name, "(", unit, ")". For currency "USD" that gives
     * "业务量折算USD(万元)", and with no report currency the name part is empty.
     */
    private static String getReportCurrentAndCycle(Map<String, Object> paramMap) {


        String currencyName = "";
        Object reportCurrency = paramMap.get("filter_statcurrency");
        if (EmptyUtil.isNoEmpty(reportCurrency)) {
            currencyName = ((DynamicObject) reportCurrency).getString("name");
        }


        return new StringBuilder(ResManager.loadKDString("业务量折算", "CPevalutionDataList_6", "tmc-mon-report", new Object[0])).append(currencyName).append("(").append(ResManager.loadKDString("万元", "CPevalutionDataList_7", "tmc-mon-report", new Object[0])).append(")").toString();

    }

}
