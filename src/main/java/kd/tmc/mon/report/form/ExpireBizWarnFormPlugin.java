/*
 * Drives the expiring-business warning report form. When new data is created, it limits the
 * bill-type multi-select filter to the types passed in by the opener and stops the cutoff date
 * from going earlier than today. Clicking a bill number or contract number in the report list
 * looks up that record's id and opens it read-only in a new main tab. A query runs only after four
 * filters have values. The link handling depends on registerListener adding this plugin to the
 * report list as its hyperlink listener.
 */
package kd.tmc.mon.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 到期业务预警报表表单插件
 */
public class ExpireBizWarnFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * controlBills treats any custom parameter whose key contains this text as a source of allowed
     * bill types.
     */
    private static final String BILL_TYPE_PARAM_KEY = "billtype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给ReportList添加超链接监听事件
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        // This registration is what sends clicks on the report list's hyperlink cells to
        // hyperLinkClick; without it the billno and contractbillno links do nothing.
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The opener's custom parameters decide which bill types the filter offers, through
        // controlBills.
        Map<String, Object> para = formShowParameter.getShowParameter().getCustomParams();
        this.controlBills(para);
        DateEdit dateEidt = (DateEdit) this.getView().getControl("filter_cutoffdate");
        // Setting the minimum to the current date means a cutoff date before today cannot be
        // picked.
        dateEidt.setMinDate(DateUtils.getCurrentDate());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        ReportList reportList = (ReportList) evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();// 获取ReportList模型对象
        DynamicObject currentRowData = reportModel.getRowData(rowIndex);// 获取点击行数据

        String fieldName = evt.getFieldName();
        // Only the billno and contractbillno columns open a form; clicks on any other hyperlinked
        // field are ignored.
        if ("billno".equals(fieldName)) {
            showbillDetail(currentRowData);
        } else if ("contractbillno".equals(fieldName)) {
            showContractbill(currentRowData);
        }

    }

    /**
     * 下查单据
     *
     * @param currentRowData
     */
    public void showbillDetail(DynamicObject currentRowData) {
        String billNo = currentRowData.getString("billno");
        String billType = currentRowData.getString("billtype");
        BillShowParameter billShowParam = new BillShowParameter();
        // Credit-limit records are matched on their number field and every other type on billno,
        // so billType "cfm_creditlimit" queries "number" and "cfm_loanbill_b_l" queries "billno".
        String field = "cfm_creditlimit".equals(billType) ? "number" : "billno";
        // The lookup and the form opened below use the mapped entity from getEntityName.
        DynamicObjectCollection queryRes = QueryServiceHelper.query(this.getEntityName(billType), "id",
                new QFilter[]{new QFilter(field, "=", billNo)});
        // If several records share the number, only the first id is used; if none match, a tip
        // naming the number is shown instead of a form.
        if (EmptyUtil.isNoEmpty(queryRes)) {
            Long billId = queryRes.get(0).getLong("id");
            billShowParam.setFormId(this.getEntityName(billType));
            billShowParam.setPkId(billId);
            billShowParam.setStatus(OperationStatus.VIEW);
            billShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParam);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单据编号[%s]的单据不存在，请刷新后重试", "ExpireBizWarnFormPlugin_0", "tmc-mon-report", billNo));
        }
    }

    /**
     * 下查租赁合同
     *
     * @param currentRowData
     */
    public void showContractbill(DynamicObject currentRowData) {
        String contractbillno = currentRowData.getString("contractbillno");
        BillShowParameter billShowParam = new BillShowParameter();
        // Contract lookups always use the lease contract entity, whatever the row's billtype.
        DynamicObjectCollection queryRes = QueryServiceHelper.query("fl_leasecontractbill",
                "id", new QFilter[]{new QFilter("billno", "=", contractbillno)});
        if (EmptyUtil.isNoEmpty(queryRes)) {
            Long billId = queryRes.get(0).getLong("id");
            billShowParam.setFormId("fl_leasecontractbill");
            billShowParam.setPkId(billId);
            billShowParam.setStatus(OperationStatus.VIEW);
            billShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParam);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单据编号[%s]的单据不存在，请刷新后重试", "ExpireBizWarnFormPlugin_0", "tmc-mon-report", contractbillno));
        }
    }

    /**
     * 单据实际实体名称
     *
     * @param billType
     * @return
     */
    private String getEntityName(String billType) {
        // The two loan-bill variants both map to cfm_loanbill, so "cfm_loanbill_e_l" becomes
        // "cfm_loanbill"; any other type, such as "cfm_creditlimit", is used unchanged as the
        // entity name.
        switch (billType) {
            case "cfm_loanbill_b_l":
            case "cfm_loanbill_e_l":
                return "cfm_loanbill";
            default:
                return billType;
        }
    }

    /**
     * 按传入参数控制可选的单据类型
     *
     * @param paras
     */
    private void controlBills(Map<String, Object> paras) {
        StringBuilder billTypes = new StringBuilder();
        // Values of every key that contains "billtype" are concatenated, each followed by a comma,
        // so values "a,b" and "c" build "a,b,c,".
        for (Map.Entry<String, Object> entry : paras.entrySet()) {
            if (entry.getKey().contains(BILL_TYPE_PARAM_KEY)) {
                billTypes.append(entry.getValue()).append(",");
            }
        }
        List<ValueMapItem> mulComs = ((MulComboProp) this.getModel().getDataEntityType().getProperties()
                .get("filter_billtype")).getComboItems();
        // String.split drops trailing empty pieces, so "a,b,c," gives the set {a, b, c} with no
        // empty entry.
        Set<String> types = Arrays.stream(billTypes.toString().split(",")).collect(Collectors.toSet());
        Iterator<ValueMapItem> ites = mulComs.iterator();
        List<ComboItem> itemList = new ArrayList<>();
        while (ites.hasNext()) {
            ValueMapItem item = ites.next();
            // Options keep the order defined in the metadata, and listed values that match no
            // option are dropped.
            if (types.contains(item.getValue())) {
                itemList.add(new ComboItem(item.getName(), item.getValue()));
            }
        }
        // With no billtype parameters, the options stay as defined and every one of them is
        // selected.
        if (EmptyUtil.isEmpty(billTypes.toString())) {
            this.getModel().setValue("filter_billtype",
                    mulComs.stream().map(o -> o.getValue()).collect(Collectors.joining(",")));
            return;
        }
        MulComboEdit mulField = (MulComboEdit) this.getView().getControl("filter_billtype");
        mulField.setComboItems(itemList);
        // With parameters, only the matching options are shown, and the collected string is
        // preselected.
        this.getModel().setValue("filter_billtype", billTypes);
        // When exactly one option remains, the field is hidden because there is nothing left to
        // choose.
        if (itemList.size() == 1) {
            this.getView().setVisible(false, new String[]{"filter_billtype"});
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The query goes ahead only when checkMustInput accepts the cutoff date, bill type,
        // currency unit and statistics currency.
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false,
                new String[]{"filter_cutoffdate", "filter_billtype", "filter_currencyunit", "filter_statcurrency"});
    }

}
