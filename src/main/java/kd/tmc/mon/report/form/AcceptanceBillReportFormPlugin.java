/*
 * Drives a report form for acceptance bills, filtered by organisation, acceptor, currency, dates
 * and bill medium, and shown as a tree whose grouping column follows the chosen summary mode.
 * Binding fills default filter values: an authorised org, the rate table and currency from that
 * org's cash-management init record, acceptor field visibility, and a date range. verifyQuery
 * blocks a run until the required filters are filled. beforeQuery copies model values and common
 * or org-view filters into the query. Column creation then hides columns by summary mode.
 */
package kd.tmc.mon.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.property.AcceptanceBillProp;
import kd.tmc.mon.report.helper.AcceptanceBillDataHelper;

public class AcceptanceBillReportFormPlugin extends AbstractReportFormPlugin {
    /**
     * Cached query parameters; getParamMap returns this map only when it is non-empty and
     * otherwise builds one from the query parameter.
     */
    private Map<String, Object> paramMap = new HashMap(16);
    /**
     * Same text as the resource project name passed to every ResManager.loadKDString call in this
     * class.
     */
    private static final String SYSTEM_TYPE = "tmc-mon-report";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Attaching the org picker listener here means it is in place before the user can open the
        // picker.
        this.initCompanyF7();
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Order matters: defaultOrg sets the org, rate table and statistics currency first, then
        // acceptor field visibility is fixed, then the dates are set.
        this.defaultOrg();
        this.changeFilterAccepterFi();
        this.setStartDateAndEndDate();
    }

    /**
     * Checks filters one at a time and stops at the first failure, showing its tip and returning
     * false. Order: rate table, statistics currency, unit, summary mode, acceptor type, acceptor
     * value, start date, end date, date order, bill medium.
     */
    public boolean verifyQuery(ReportQueryParam param) {
        DynamicObject rateTable = (DynamicObject)this.getView().getModel().getValue("filter_exratetable");
        if (EmptyUtil.isEmpty(rateTable)) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "AcceptanceBillReportFormPlugin_05", "tmc-mon-report", new Object[0]));
            return false;
        } else {
            DynamicObject reportCurrency = (DynamicObject)this.getModel().getValue("filter_statcurrency");
            if (EmptyUtil.isEmpty(reportCurrency)) {
                this.getView().showTipNotification(ResManager.loadKDString("统计币别不能为空。", "AcceptanceBillReportFormPlugin_06", "tmc-mon-report", new Object[0]));
                return false;
            } else {
                Object unit = this.getModel().getValue("filter_cnyunit");
                if (null == unit) {
                    this.getView().showTipNotification(ResManager.loadKDString("统计单位不能为空", "AcceptanceBillReportFormPlugin_07", "tmc-mon-report", new Object[0]));
                    return false;
                } else {
                    String groupType = (String)this.getView().getModel().getValue("filter_grouptype");
                    if (EmptyUtil.isEmpty(groupType)) {
                        this.getView().showTipNotification(ResManager.loadKDString("汇总方式不能为空", "AcceptanceBillReportFormPlugin_08", "tmc-mon-report", new Object[0]));
                        return false;
                    } else {
                        // Unlike the other checks, the acceptor type is read from the query
                        // parameter's filter rather than from the model.
                        String acceptertypFi = (String)param.getFilter().getValue("filter_acceptertyp_fi");
                        if (EmptyUtil.isEmpty(acceptertypFi)) {
                            this.getView().showTipNotification(ResManager.loadKDString("承兑人类型不能为空，只能是全部、金融机构和非金融机构", "AcceptanceBillReportFormPlugin_12", "tmc-mon-report", new Object[0]));
                            return false;
                        } else {
                            // Type "all" skips the acceptor value check. "A" needs at least one
                            // selected acceptor, and "B" needs a typed acceptor name. Any other
                            // non-empty type passes without a value check.
                            if (!StringUtils.equals(acceptertypFi, "all")) {
                                MulBasedataDynamicObjectCollection accepterFis = (MulBasedataDynamicObjectCollection)this.getView().getModel().getValue("filter_accepter_fi");
                                String accepterName = (String)this.getView().getModel().getValue("filter_acceptername");
                                if (StringUtils.equals(acceptertypFi, "A") && EmptyUtil.isEmpty(accepterFis)) {
                                    this.getView().showTipNotification(ResManager.loadKDString("承兑人不能为空", "AcceptanceBillReportFormPlugin_13", "tmc-mon-report", new Object[0]));
                                    return false;
                                }

                                if (StringUtils.equals(acceptertypFi, "B") && EmptyUtil.isEmpty(accepterName)) {
                                    this.getView().showTipNotification(ResManager.loadKDString("承兑人不能为空", "AcceptanceBillReportFormPlugin_13", "tmc-mon-report", new Object[0]));
                                    return false;
                                }
                            }

                            Date startDate = (Date)this.getView().getModel().getValue("filter_startdate");
                            if (EmptyUtil.isEmpty(startDate)) {
                                this.getView().showTipNotification(ResManager.loadKDString("基准日期不能为空。", "AcceptanceBillReportFormPlugin_10", "tmc-mon-report", new Object[0]));
                                return false;
                            } else {
                                Date endDate = (Date)this.getView().getModel().getValue("filter_enddate");
                                if (EmptyUtil.isEmpty(endDate)) {
                                    this.getView().showTipNotification(ResManager.loadKDString("期末日期不能为空。", "AcceptanceBillReportFormPlugin_11", "tmc-mon-report", new Object[0]));
                                    return false;
                                } else if (startDate.after(endDate)) {
                                    this.getView().showTipNotification(ResManager.loadKDString("基准日期不能晚于期末日期", "AcceptanceBillReportFormPlugin_14", "tmc-mon-report", new Object[0]));
                                    return false;
                                } else {
                                    String billMedium = (String)this.getView().getModel().getValue("filter_billmedium");
                                    if (EmptyUtil.isEmpty(billMedium)) {
                                        this.getView().showTipNotification(ResManager.loadKDString("票据介质不能为空", "AcceptanceBillReportFormPlugin_15", "tmc-mon-report", new Object[0]));
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the report as a tree and picks the column that expands. Modes organization,
     * paybilltype and finance use company, acceptor uses acceptername, and currency uses currency.
     * Any other mode sets no expand column.
     */
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        String groupType = (String)this.getModel().getValue("filter_grouptype");
        event.setTreeReportList(true);
        if (!groupType.equals("organization") && !groupType.equals("paybilltype") && !groupType.equals("finance")) {
            if (groupType.equals("acceptor")) {
                event.setTreeExpandColId("acceptername");
            } else if (groupType.equals("currency")) {
                event.setTreeExpandColId("currency");
            }
        } else {
            event.setTreeExpandColId("company");
        }

    }

    public void initialize() {
        super.initialize();
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // Re-applies acceptor visibility and resets the dates when default query parameters are
        // built, the same as beforeBindData.
        this.changeFilterAccepterFi();
        this.setStartDateAndEndDate();
    }

    /**
     * Copies summary mode, statistics currency and unit from the model into the filter.
     * afterCreateColumn later reads filter_grouptype from that filter, not from the model.
     */
    public void beforeQuery(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        IDataModel model = this.getModel();
        filter.addFilterItem("filter_grouptype", model.getValue("filter_grouptype"));
        filter.addFilterItem("filter_statcurrency", model.getValue("filter_statcurrency"));
        filter.addFilterItem("filter_cnyunit", model.getValue("filter_cnyunit"));
        Map<String, Object> paramMap = this.getParamMap(param);
        ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Map<String, QFilter> commFilters = null;
        // Common filters arrive as a Base64-serialised map in the form's custom parameters. They
        // are applied only when that parameter is present.
        if (!EmptyUtil.isEmpty(customParams.get("commFilters"))) {
            commFilters = (Map)SerializationUtils.deSerializeFromBase64((String)customParams.get("commFilters"));
        }

        if (null != commFilters) {
            param.getFilter().setCommFilter(commFilters);
        }

        String queryType = (String)paramMap.get("filter_querytype");
        // In org-view mode every org under the chosen company view number is added as the orgids
        // item. That item is added before super.beforeQuery runs.
        if ("orgview".equals(queryType)) {
            DynamicObject companyView = (DynamicObject)paramMap.get("filter_compview");
            String companyViewNum = companyView.getString("number");
            List<Long> allOrgIds = OrgUnitServiceHelper.getAllOrg(companyViewNum);
            param.getFilter().addFilterItem("orgids", allOrgIds);
        }

        super.beforeQuery(param);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        switch(propertyKey) {
            // A change of acceptor type re-runs the visibility and required-flag logic. A change
            // of summary mode re-runs the query at once through the report filter's search.
            case "filter_acceptertyp_fi":
                this.changeFilterAccepterFi();
                break;
            case "filter_grouptype":
                this.search();
                break;
            default:
                break;
        }

    }

    /**
     * Keeps only the acceptor field that matches the type visible and required. Hidden fields are
     * cleared so stale values do not reach the query. An empty type leaves all fields as they are.
     * "all" hides and clears both fields, "A" shows the acceptor list, and any other value (for
     * example "B") shows the free-text name.
     */
    private void changeFilterAccepterFi() {
        String acceptertype = (String)this.getView().getModel().getValue("filter_acceptertyp_fi");
        if (EmptyUtil.isNoEmpty(acceptertype)) {
            if (StringUtils.equals(acceptertype, "all")) {
                this.getView().setVisible(false, new String[]{"filter_accepter_fi"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_fi")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_fi", null);
                this.getView().setVisible(false, new String[]{"filter_acceptername"});
                ((FieldEdit)this.getView().getControl("filter_acceptername")).setMustInput(false);
                this.getView().getModel().setValue("filter_acceptername", null);
            } else if (StringUtils.equals(acceptertype, "A")) {
                this.getView().setVisible(true, new String[]{"filter_accepter_fi"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_fi")).setMustInput(true);
                this.getView().setVisible(false, new String[]{"filter_acceptername"});
                ((FieldEdit)this.getView().getControl("filter_acceptername")).setMustInput(false);
                this.getView().getModel().setValue("filter_acceptername", null);
            } else {
                this.getView().setVisible(true, new String[]{"filter_acceptername"});
                ((FieldEdit)this.getView().getControl("filter_acceptername")).setMustInput(true);
                this.getView().setVisible(false, new String[]{"filter_accepter_fi"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_fi")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_fi", null);
            }
        }

    }

    /**
     * Both dates come from the current date through DateUtils with a month offset of -1. Every
     * call overwrites dates the user has picked, including the call from initDefaultQueryParam.
     */
    private void setStartDateAndEndDate() {
        Date currentDate = new Date();
        Date startDate = DateUtils.getFirstDateOfAnyMonth(currentDate, -1);
        Date endDate = DateUtils.getLastDateOfAnyMonth(currentDate, -1);
        this.getModel().setValue("filter_startdate", startDate);
        this.getModel().setValue("filter_enddate", endDate);
    }

    /**
     * Picks a hide list from AcceptanceBillProp by summary mode. An unrecognised mode hides
     * nothing.
     */
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        FilterInfo filter = event.getQueryParam().getFilter();
        String groupType = filter.getString("filter_grouptype");
        if (StringUtils.equals(groupType, "organization")) {
            this.setReportColumnsHide(event, Arrays.asList(AcceptanceBillProp.fieldArr_organization_hide_key));
        } else if (StringUtils.equals(groupType, "acceptor")) {
            this.setReportColumnsHide(event, Arrays.asList(AcceptanceBillProp.fieldArr_acceptor_hide_key));
        } else if (StringUtils.equals(groupType, "currency")) {
            this.setReportColumnsHide(event, Arrays.asList(AcceptanceBillProp.fieldArr_currency_hide_key));
        } else if (StringUtils.equals(groupType, "paybilltype")) {
            this.setReportColumnsHide(event, Arrays.asList(AcceptanceBillProp.fieldArr_paybilltype_hide_key));
        } else if (StringUtils.equals(groupType, "finance")) {
            this.setReportColumnsHide(event, Arrays.asList(AcceptanceBillProp.fieldArr_finance_hide_key));
        }

    }

    /**
     * Only sets hide to true on columns whose field key is in the list; it never unhides any.
     * Groups nested deeper than the third level are not visited.
     */
    private void setReportColumnsHide(CreateColumnEvent event, List<String> setHideList) {
        List<AbstractReportColumn> columns = event.getColumns();
        Iterator columnIterator = columns.iterator();

        // Columns are walked up to three levels deep: top level, group children, and nested group children.
        while(columnIterator.hasNext()) {
            AbstractReportColumn abstractReportColumn = (AbstractReportColumn)columnIterator.next();
            String key;
            // A top-level leaf column is matched directly by its field key.
            if (abstractReportColumn instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn)abstractReportColumn;
                key = reportColumn.getFieldKey();
                if (setHideList.contains(key)) {
                    reportColumn.setHide(true);
                }
            } else if (abstractReportColumn instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup)abstractReportColumn;
                List<AbstractReportColumn> children = reportColumnGroup.getChildren();
                Iterator childIterator = children.iterator();

                while(childIterator.hasNext()) {
                    AbstractReportColumn abstractChildrenColumn = (AbstractReportColumn)childIterator.next();
                    ReportColumnGroup reportColumnThirdGroup;
                    if (abstractChildrenColumn instanceof ReportColumn) {
                        ReportColumn reportColumn = (ReportColumn)abstractChildrenColumn;
                        key = reportColumn.getFieldKey();
                        if (setHideList.contains(key)) {
                            reportColumn.setHide(true);
                        }
                    } else if (abstractChildrenColumn instanceof ReportColumnGroup) {
                        // A group inside a group: only its direct leaf columns are checked, and
                        // any groups under it are ignored.
                        reportColumnThirdGroup = (ReportColumnGroup)abstractChildrenColumn;
                        List<AbstractReportColumn> thirdChildren = reportColumnThirdGroup.getChildren();
                        Iterator thirdChildIterator = thirdChildren.iterator();

                        while(thirdChildIterator.hasNext()) {
                            AbstractReportColumn thirdChildrenColumn = (AbstractReportColumn)thirdChildIterator.next();
                            if (thirdChildrenColumn instanceof ReportColumn) {
                                ReportColumn reportColumn = (ReportColumn)thirdChildrenColumn;
                                key = reportColumn.getFieldKey();
                                if (setHideList.contains(key)) {
                                    reportColumn.setHide(true);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Each time the org picker opens, the user's authorised orgs for this app and form are
     * narrowed to those that have a cas_cashmgtinit record. The picker list is then filtered to
     * those org ids.
     */
    private void initCompanyF7() {
        BasedataEdit companyF7 = (BasedataEdit)this.getControl("filter_org");
        companyF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            // Selecting "org as id" lets getIdList read the org id through the key "id".
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id", new QFilter[]{new QFilter("org", "in", authOrgList)}, null);
            QFilter qFilterOfBank = new QFilter("id", "in", getIdList(coll));
            showParameter.getListFilterParameter().setFilter(qFilterOfBank);
        });
    }

    /**
     * Collects the "id" long of each row in iteration order, keeping duplicates. An empty
     * collection gives an empty list.
     */
    public static List<Long> getIdList(DynamicObjectCollection orgList) {
        List<Long> idList = new ArrayList();
        Iterator orgIterator = orgList.iterator();

        while(orgIterator.hasNext()) {
            DynamicObject org = (DynamicObject)orgIterator.next();
            idList.add(org.getLong("id"));
        }

        return idList;
    }

    /**
     * Picks a default org: the current org if the user is authorised for it, otherwise the first
     * authorised org. If the user has no authorised org, no filter is set here.
     */
    private void defaultOrg() {
        Long org = RequestContext.get().getOrgId();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        DynamicObject orgObject;
        DynamicObjectCollection orgCollection;
        if (authOrgIds != null && !authOrgIds.isEmpty()) {
            if (authOrgIds.contains(org)) {
                orgObject = BusinessDataServiceHelper.loadSingle(org, EntityMetadataCache.getDataEntityType("bos_org"));
                orgCollection = new DynamicObjectCollection();
                orgCollection.add(orgObject);
                this.getModel().setValue("filter_org", orgCollection);
            } else {
                // The fallback org is set only when it loads. A null here also skips the rate
                // table lookup below.
                orgObject = BusinessDataServiceHelper.loadSingle(authOrgIds.get(0), EntityMetadataCache.getDataEntityType("bos_org"));
                if (EmptyUtil.isNoEmpty(orgObject)) {
                    orgCollection = new DynamicObjectCollection();
                    orgCollection.add(orgObject);
                    this.getModel().setValue("filter_org", orgCollection);
                }
            }

            // The first cas_cashmgtinit row for the chosen org supplies the rate table and
            // statistics currency. Both are required by verifyQuery, so an org without such a row
            // leaves them for the user to fill.
            if (orgObject != null) {
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "exratetable,standardcurrency", new QFilter[]{new QFilter("org", "=", orgObject.getPkValue())}, null);
                if (coll != null && !coll.isEmpty()) {
                    this.getModel().setValue("filter_exratetable", coll.get(0).getLong("exratetable"));
                    this.getModel().setValue("filter_statcurrency", coll.get(0).getLong("standardcurrency"));
                }
            }
        }

    }

    private void search() {
        // Triggers the same search as the report filter control's own search action, so the report
        // is re-queried with the current filter values.
        ReportFilter rptFilter = (ReportFilter)this.getControl("reportfilterap");
        rptFilter.search();
    }

    /**
     * For example, with an empty cached map each query converts the parameter through
     * AcceptanceBillDataHelper.transQueryParam. beforeQuery then reads filter_querytype and
     * filter_compview from the result.
     */
    private Map<String, Object> getParamMap(ReportQueryParam param) {
        return this.paramMap.size() == 0 ? AcceptanceBillDataHelper.transQueryParam(param) : this.paramMap;
    }
}
