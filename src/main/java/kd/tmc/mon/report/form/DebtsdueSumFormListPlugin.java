/*
 * Validates and shapes the query for a debts-due summary report, and lets a user drill down from
 * an amount cell to the bills behind it. registerListener routes hyperlink clicks on the list and
 * the organization picker's pre-selection event to this class. beforeQuery fills in authorized and
 * login organizations, checks the date, currency, unit and business-type filters, and passes the
 * ordered grouping columns as a custom parameter. hyperLinkClick maps the clicked column to a debt
 * type, and dealTotalColHyLink builds a bill filter from the row's due date, bank, organization
 * and currency, then opens either one bill or a filtered list. The organization picker and the
 * default query use the same authorized-organization lookup.
 */
package kd.tmc.mon.report.form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.report.data.DebtsdueDataBuilder;
import kd.tmc.mon.report.helper.DebtsReportHelper;

public class DebtsdueSumFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * Used only to log due-date parse failures during drill-down.
     */
    private Log logger = LogFactory.getLog(DebtsdueSumFormListPlugin.class);

    /**
     * Without these registrations, hyperlink clicks on reportlistap and pre-selection on
     * filter_org never reach this plugin.
     */
    public void registerListener(EventObject e) {
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
        MulBasedataEdit org = (MulBasedataEdit) this.getControl("filter_org");
        org.addBeforeF7SelectListener(this);
    }

    /**
     * Runs before each query, and any KDBizException thrown here stops the query. The checks run
     * in order, so only the first failing one is reported.
     */
    public void beforeQuery(ReportQueryParam queryParam) {
        FilterInfo queryFilter = queryParam.getFilter();
        RequestContext context = RequestContext.get();
        // When no organization is chosen, the query is limited to the organizations the user is
        // authorized for. If that list is empty, the query stops instead.
        if (queryParam.getFilter().getFilterItem("filter_org").getValue() == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(context.getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            if (orgIds.size() <= 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s没有查询权限的资金组织", "DebtsdueSumFormListPlugin_1", "tmc-mon-report", new Object[0]), context.getUserName()));
            }

            queryFilter.addFilterItem("AuthorizedBankOrg", orgIds);
        }

        // The login organization is always passed, whether or not organizations were chosen.
        queryFilter.addFilterItem("filter_loginorg", context.getOrgId());
        String bizdateRanges = (String)this.getModel().getValue("filter_bizdateranges");
        // Only the custom range requires a start date. The end date may be empty, in which case no
        // order check is done.
        if ("custom".equals(bizdateRanges) && EmptyUtil.isEmpty(this.getModel().getValue("bizdateranges_startdate"))) {
            throw new KDBizException(ResManager.loadKDString("自定义到期日开始日期不能为空。", "DebtsdueSumFormListPlugin_2", "tmc-mon-report", new Object[0]));
        } else {
            Date startDate = (Date)this.getModel().getValue("bizdateranges_startdate");
            Date endDate = (Date)this.getModel().getValue("bizdateranges_enddate");
            if (endDate != null && endDate.before(startDate)) {
                throw new KDBizException(ResManager.loadKDString("自定义到期日结束日期不能小于开始日期", "DebtsdueSumFormListPlugin_9", "tmc-mon-report", new Object[0]));
            } else if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statcurrency"))) {
                throw new KDBizException(ResManager.loadKDString("折算币别不能为空。", "DebtsdueSumFormListPlugin_3", "tmc-mon-report", new Object[0]));
            } else if (EmptyUtil.isEmpty(this.getModel().getValue("filter_currencyunit"))) {
                throw new KDBizException(ResManager.loadKDString("货币单位不能为空", "DebtsdueSumFormListPlugin_4", "tmc-mon-report", new Object[0]));
            } else if (EmptyUtil.isEmpty(this.getModel().getValue("filter_biztype"))) {
                throw new KDBizException(ResManager.loadKDString("业务种类不能为空", "DebtsdueSumFormListPlugin_6", "tmc-mon-report", new Object[0]));
            } else {
                // Collects grouping columns in their current display order: the four fixed
                // dimensions plus any column whose key ends in _ek. For example, columns duedate,
                // bank, amount, org, currency, region_ek yield
                // duedate,bank,org,currency,region_ek.
                ReportList reportList = (ReportList)this.getControl("reportlistap");
                List<AbstractReportColumn> columns = reportList.getColumns();
                List<String> newGroupColumnKeys = new ArrayList(columns.size());
                List<String> exitGroupCols = Arrays.asList("duedate", "bank", "org", "currency");
                Iterator columnIterator = columns.iterator();

                while(columnIterator.hasNext()) {
                    AbstractReportColumn column = (AbstractReportColumn)columnIterator.next();
                    ReportColumn reportColumn = (ReportColumn)column;
                    String fieldKey = reportColumn.getFieldKey();
                    if (exitGroupCols.contains(fieldKey) || fieldKey.endsWith("_ek")) {
                        newGroupColumnKeys.add(fieldKey);
                    }
                }

                // Due date must be the first grouping column. If region_ek were moved before
                // duedate, the query would fail with a message naming region_ek.
                String firstGroupField = newGroupColumnKeys.get(0);
                if (!"duedate".equals(firstGroupField)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报表新增的列%s不能放在统计维度[到期日]字段之前", "DebtsdueSumFormListPlugin_5", "tmc-mon-report", new Object[0]), firstGroupField));
                } else {
                    // The comma-joined keys reach the data side as newgroup_columnkeys, and
                    // super.beforeQuery runs only after every check has passed.
                    queryParam.getCustomParam().put("newgroup_columnkeys", String.join(",", newGroupColumnKeys));
                    super.beforeQuery(queryParam);
                }
            }
        }
    }

    /**
     * Both fixed total columns and generated per-type columns drill down. Clicks on any other
     * column do nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int index = evt.getRowIndex();
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        String fieldName = evt.getFieldName();
        DynamicObject rowData = reportModel.getRowData(index);
        List<String> totalCalNames = new ArrayList();
        totalCalNames.add("cdmamt");
        totalCalNames.add("lcamt");
        totalCalNames.add("cfmrepayamt");
        totalCalNames.add("bondrepayamt");
        totalCalNames.add("cfminstamt");
        totalCalNames.add("bondinstamt");
        if (totalCalNames.contains(fieldName)) {
            this.dealTotalColHyLink(fieldName, rowData, Boolean.FALSE);
        } else if (fieldName.endsWith("_cdm") || fieldName.endsWith("_lc") || fieldName.endsWith("_cfmrepay") || fieldName.endsWith("_cfminst") || fieldName.endsWith("_bondrepay") || fieldName.endsWith("_bondinst")) {
            this.dealTotalColHyLink(fieldName, rowData, Boolean.TRUE);
        }

    }

    private void dealTotalColHyLink(String fieldName, DynamicObject rowData, Boolean isDynGenCol) {
        QFilter billFiler = new QFilter("billstatus", "=", "C");
        String debtsType = "";
        // Both branches yield the same debt-type codes. A generated key like x_bondinst keeps its
        // last underscore segment, bondinst. A total key like cfmrepayamt drops amt, giving
        // cfmrepay.
        if (isDynGenCol) {
            String[] splitStr = fieldName.split("_");
            debtsType = splitStr[splitStr.length - 1];
        } else {
            debtsType = fieldName.replace("amt", "").trim();
        }

        // The builder supplies the entity code and the field names for due date, bank,
        // organization, currency and count bill type for that debt type, so one filter shape
        // serves every type.
        DebtsdueDataBuilder debtsBean = DebtsdueDataBuilder.getObjByDebtsType(debtsType);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // If the row's date text is missing or cannot be parsed as yyyy-MM-dd, the current date is
        // used and the error is logged.
        Date dueDate = DateUtils.getCurrentDate();

        try {
            dueDate = sdf.parse(rowData.getString("duedate"));
        } catch (ParseException | NullPointerException e) {
            this.logger.error("汇总金额列超链接-日期处理异常：", e);
        }

        DynamicObject bank = rowData.getDynamicObject("bank");
        DynamicObject org = rowData.getDynamicObject("org");
        // A row without an organization gets a general message. A row with only the
        // bank missing gets a bank-specific message.
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该行不支持超链接跳转", "DebtsdueSumFormListPlugin_7", "tmc-mon-report", new Object[0]));
        } else if (EmptyUtil.isEmpty(bank)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该行合作金融机构为空不支持超链接跳转", "DebtsdueSumFormListPlugin_8", "tmc-mon-report", new Object[0]));
        } else {
            // Matches bills with status C on the row's key. The due date must lie between the
            // values DateUtils.getDataFormat returns for true and false, and bank, organization
            // and currency must match the row's ids.
            billFiler.and(debtsBean.getDuedate(), ">=", DateUtils.getDataFormat(dueDate, true)).and(debtsBean.getDuedate(), "<=", DateUtils.getDataFormat(dueDate, false)).and(debtsBean.getBank(), "=", bank.getPkValue()).and(debtsBean.getOrg(), "=", org.getPkValue()).and(debtsBean.getCurrency(), "=", rowData.getDynamicObject("currency").getPkValue());
            // Adds the bill-type and variety selections from the report filters, keyed cdm, lc,
            // cfm and bond as built by getBillGroupTypes.
            DebtsReportHelper.setBizBillFilter(billFiler, debtsBean, this.getBillGroupTypes(), true);
            String entiyCode = debtsBean.getEntiy();
            // Generated columns also filter on the count bill type. The cache key is the field
            // name. The compared name is the cached value without its first two characters. With
            // no cache entry, no extra filter is added.
            if (isDynGenCol) {
                IAppCache iAppCache = TmcAppCache.get("mon", "mon_debtsdue", "countbilltype");
                Map<String, String> countBillType = (Map)iAppCache.get("mon_debtsdue_countbilltype", Map.class);
                if (EmptyUtil.isNoEmpty(countBillType)) {
                    String countBillTypeName = countBillType.get(fieldName);
                    if (EmptyUtil.isNoEmpty(countBillTypeName)) {
                        billFiler.and(new QFilter(debtsBean.getCountbilltype() + ".name", "=", countBillTypeName.substring(2)));
                    }
                }
            }

            // Only ids are fetched. When nothing matches, the user stays on the report with no
            // message.
            DynamicObjectCollection targetBills = QueryServiceHelper.query(entiyCode, "id", new QFilter[]{billFiler});
            if (EmptyUtil.isEmpty(targetBills)) {
                return;
            }

            // A single match opens that bill directly in a new main tab, with isshowtoolbarap set
            // to no. Several matches open the entity's list instead.
            if (targetBills.size() == 1) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(targetBills.get(0).get("id"));
                showParameter.setFormId(entiyCode);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("isshowtoolbarap", "no");
                this.getView().showForm(showParameter);
            } else {
                ListShowParameter showParameter = new ListShowParameter();
                // Organization isolation is turned off, and the list's filter is the set of
                // collected ids. Its filter panels are hidden and isquerydefault is set to no.
                showParameter.setIsolationOrg(false);
                showParameter.setBillFormId(entiyCode);
                List<QFilter> qFilters = new ArrayList(16);
                Set<Object> pks = new HashSet(targetBills.size());
                Iterator billIterator = targetBills.iterator();

                while(billIterator.hasNext()) {
                    DynamicObject targetBill = (DynamicObject)billIterator.next();
                    pks.add(targetBill.get("id"));
                }

                qFilters.add(new QFilter("id", "in", pks));
                showParameter.getListFilterParameter().setQFilters(qFilters);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("isquerydefault", "no");
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                this.getView().showForm(showParameter);
            }

        }
    }

    /**
     * Maps each debt family code to the multi-select value of its filter field, whatever the model
     * holds for that field.
     */
    private Map<String, DynamicObjectCollection> getBillGroupTypes() {
        Map<String, DynamicObjectCollection> typedatas = new HashMap(16);
        typedatas.put("cdm", (DynamicObjectCollection)this.getModel().getValue("filter_cdmbilltype"));
        typedatas.put("lc", (DynamicObjectCollection)this.getModel().getValue("filter_lcbilltype"));
        typedatas.put("cfm", (DynamicObjectCollection)this.getModel().getValue("filter_financingvarieties"));
        typedatas.put("bond", (DynamicObjectCollection)this.getModel().getValue("filter_bondvarieties"));
        return typedatas;
    }

    /**
     * Only the organization picker is handled. Other F7 fields pass through unchanged.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch(key) {
            case "filter_org":
                this.orgF7Evt(evt);
                break;
            default:
        }

    }

    /**
     * Restricts the picker to the same authorized organizations that beforeQuery uses by default,
     * by appending an id-in filter to the list's existing filters.
     */
    private void orgF7Evt(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", comIdList));
    }
}
