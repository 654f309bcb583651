/*
 * Drives the financing-cost calculation report, which is shown as a tree report. New data defaults
 * the date range to the current month so far. The end-date type keeps the cutoff date in step, and
 * changing the statistics dimension reruns the search. verifyQuery first checks three statistics
 * fields on the model and then checks filter values in validata. beforeQuery copies those fields
 * and the opener's "loantype" parameter into the filter; "loan" or "bond" fixes the data scope.
 * The same loantype narrows the financing-product F7 list, and the "qinganalysis" toolbar item
 * passes the serialized query to a drill-down form.
 */
package kd.tmc.mon.report.form;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinCostCalFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick only after this registration.
        addItemClickListeners("toolbarap");
        // The F7 listener is attached here, so every later opening of the product picker applies
        // the filter.
        fillFinanceVar();
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Makes the report list render as a tree.
        event.setTreeReportList(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default range runs from the first day of the current month to today; on the 15th,
        // for example, it covers the 1st to the 15th.
        getModel().setValue("filter_startdate", DateUtils.getFirstDayOfCurMonth());
        getModel().setValue("filter_cutoffdate", DateUtils.getCurrentDate());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        registerControl();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("filter_enddatetype".equals(e.getProperty().getName())) {
            // "yesterday" sets the date one day before today; any other end-date type leaves the
            // cutoff date unchanged.
            if ("today".equals(newValue)) {
                getModel().setValue("filter_cutoffdate", DateUtils.getCurrentDate());
            } else if ("yesterday".equals(newValue)) {
                getModel().setValue("filter_cutoffdate", DateUtils.getLastDay(DateUtils.getCurrentDate(), 1));
            }
        } else if (e.getProperty().getName().equals("filter_statdim")) {
            ReportFilter rptFilter = (ReportFilter) this.getControl("reportfilterap");
            try {
                // A change of statistics dimension searches at once; a KDBizException from the
                // search becomes an error notification instead of propagating.
                rptFilter.search();
            } catch (KDBizException bizEx) {
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Each of these three checks stops at the first missing field with its own tip; the
        // remaining fields are checked together in validata.
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statdim"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计维度",
                    "FinCostCalFormListPlugin_03",
                    "tmc-mon-report"));
            return false;
        }

        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statcurrency"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计币别",
                    "FinCostCalFormListPlugin_04",
                    "tmc-mon-report"));
            return false;
        }

        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_currencyunit"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择货币单位",
                    "FinCostCalFormListPlugin_05",
                    "tmc-mon-report"));
            return false;
        }
        FilterInfo filterInfo = queryParam.getFilter();
        // These four fields are read from the query filter, not from the model.
        return validata(filterInfo, "filter_startdate", "filter_cutoffdate", "filter_region", "filter_data");
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        filter.addFilterItem("filter_statdim", this.getModel().getValue("filter_statdim"));
        filter.addFilterItem("filter_statcurrency", this.getModel().getValue("filter_statcurrency"));
        filter.addFilterItem("filter_currencyunit", this.getModel().getValue("filter_currencyunit"));

        // loantype comes from the opener's custom parameters; when it is neither "loan" nor
        // "bond", including when it is absent, filter_data is taken from the model.
        String loantype = (String) this.getView().getFormShowParameter().getCustomParam("loantype");
        filter.addFilterItem("loantype", loantype);

        // "loan" forces the data scope to "cfm" and "bond" to "bdim", replacing the model value.
        if("loan".equals(loantype)){
            filter.addFilterItem("filter_data", "cfm");
        }else if("bond".equals(loantype)){
            filter.addFilterItem("filter_data", "bdim");
        }else {
            filter.addFilterItem("filter_data", this.getModel().getValue("filter_data"));
        }

    }

    private boolean validata(FilterInfo filterInfo, String... props) {
        StringBuilder msg = new StringBuilder();
        for (String prop : props) {
            // Every empty field is collected first, so one tip lists them all, joined by "、"; the
            // substring removes the trailing separator, giving "请选择A、B" when A and B are both
            // empty.
            if (EmptyUtil.isEmpty(filterInfo.getFilterItem(prop).getValue())) {
                IDataEntityProperty property = this.getModel().getProperty(prop);
                msg.append(property.getDisplayName()).append("、");
            }
        }
        if (msg.length() > 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择%s", "FinCostCalFormListPlugin_06", "tmc-mon-report",
                            msg.substring(0, msg.length() - 1)));
            return false;
        }
        // The loop above has already returned if either date was empty, so both values are present
        // here.
        Date startDate = (Date) filterInfo.getFilterItem("filter_startdate").getValue();
        Date endDate = (Date) filterInfo.getFilterItem("filter_cutoffdate").getValue();
        if (startDate.compareTo(endDate) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期",
                    "FinCostCalFormListPlugin_07", "tmc-mon-report"));
            return false;
        }
        // After the order check, ranges whose getDiffDays result is 1 or less are rejected.
        if (DateUtils.getDiffDays(startDate, endDate) <= 1) {
            this.getView().showTipNotification(ResManager.loadKDString("日期范围相差要大于等于1天",
                    "FinCostCalFormListPlugin_02", "tmc-mon-report"));
            return false;
        }

        String filterData = (String) filterInfo.getFilterItem("filter_data").getValue();
        if(EmptyUtil.isEmpty(filterData)){
            this.getView().showTipNotification(ResManager.loadKDString("数据范围不能为空",
                    "FinCostCalDataListPlugin_09",
                    "tmc-mon-report"));
            return false;
        }

        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Any other toolbar item is ignored.
        if("qinganalysis".equals(itemKey)){
            IReportView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            //指定打开的表单 跟 类型
            showParameter.setFormId("mon_fincostcalqing");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ReportQueryParam param = this.getQueryParam();
            // The whole current query parameter is serialized to a Base64 string and passed as
            // "queryparam", so the opened form can rebuild the same query.
            String paramstr = SerializationUtils.serializeToBase64(param);
            showParameter.setCustomParam("queryparam", paramstr);
            view.showForm(showParameter);
        }
    }

    private void registerControl() {
        // When the form is opened from any app other than "mon", the data-scope filter is hidden.
        if(!"mon".equals(this.getView().getFormShowParameter().getAppId())){
            TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"filter_data"}, false);
        }
    }

    private void fillFinanceVar() {
        BasedataEdit finproductF7 = this.getControl("filter_finproduct");
        finproductF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only enabled leaf products are offered; loantype "loan" excludes products whose
            // finsource is bond, "bond" keeps only those, and any other value adds no source
            // filter.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and(new QFilter("isleaf", "=", "1"));
            // loantype is read each time the picker opens, not once at registration.
            String loantype = (String) this.getView().getFormShowParameter().getCustomParam("loantype");
            if("loan".equals(loantype)){
                qFilter.and(new QFilter("finsource", "!=", "bond"));
            }else if("bond".equals(loantype)){
                qFilter.and(new QFilter("finsource", "=", "bond"));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }
}
