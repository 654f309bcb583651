/*
 * Drives the creditor filters of a report form: the creditor-nature value sets whether the
 * creditor type and creditor fields are shown and which creditor types can be picked. Changing
 * nature, type or creditor clears the fields that depend on it, so a creditor never outlives the
 * type it was picked under. Clicking the creditor field opens a list picker for the chosen type,
 * with filters and parameters per type. The picker's close callback writes the picked names and
 * ids back. Picking settlement centres fills the same creditor fields directly. Forms whose id
 * starts with "fl" skip the nature handling.
 */
package kd.tmc.mon.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MonCreditorFormPlugin extends AbstractReportFormPlugin {

    /**
     * Ties the picker opened by showF7 to its result in closedCallBack; the two must use the same
     * id.
     */
    private static final String CLOSECALLBACK_ACTION_ID = "REPORT_BD_F7ACTIONID";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, click never runs for the creditor field, so no picker opens.
        this.addClickListeners(new String[]{"filter_creditor"});
    }

    /**
     * Applies the saved nature value once the form is bound, so visibility and type options match
     * it before the user changes anything.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String formId = this.getView().getFormShowParameter().getFormId();
        if (!formId.startsWith("fl")) {
            String creditorNature = (String) this.getModel().getValue("filter_lendernature");
            creditorNatureChanged(creditorNature);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        // Clearing creditor type inside the nature branch fires the type branch in turn, which
        // clears creditor and creditor id too.
        switch (property) {
            case "filter_lendernature": {
                String formId = this.getView().getFormShowParameter().getFormId();
                if (!formId.startsWith("fl")) {
                    this.setValuesWhenCreditorNatureChanged(valSet);
                    this.getModel().setValue("filter_creditortype", null);
                }
                break;
            }
            case "filter_creditortype":
                this.getModel().setValue("filter_creditor", null);
                this.getModel().setValue("filter_creditorid", null);
                break;
            // A new creditor name makes the stored ids stale, so writers of both fields set the
            // name first and the id second.
            case "filter_creditor":
                this.getModel().setValue("filter_creditorid", null);
                break;
            case "filter_settlecenter":
                this.setCreditor();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String fieldName = ((Control) evt.getSource()).getKey();

        if (StringUtils.equals(fieldName, "filter_creditor")) {
            // 债权人类型值回显
            String creditorType = (String) this.getModel().getValue("filter_creditortype");

            // With no type chosen, the form id picks the wording: "fl" forms ask for a lessor
            // type, all others for a creditor type.
            if (EmptyUtil.isEmpty(creditorType)) {
                // 根据表单标识区分入口
                String formId = getView().getFormShowParameter().getFormId();
                String dataSource = formId.startsWith("fl") ? "fl" : "cfm";
                if ("fl".equals(dataSource)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择出租人类型。", "MonCreditorFormPlugin_0", "tmc-mon-report", new Object[0]));
                } else if ("cfm".equals(dataSource)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择债权人类型。", "MonCreditorFormPlugin_1", "tmc-mon-report", new Object[0]));
                }
                return;
            }

            // The OTHER type opens no picker; getTypeOtherValue can be overridden to change which
            // type that is.
            if (!this.getTypeOtherValue().equals(creditorType)) {
                showF7(creditorType);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (CLOSECALLBACK_ACTION_ID.equals(e.getActionId())) {
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) e.getReturnData();
            // An empty or absent return means nothing was picked, so the current fields stay as
            // they are.
            if (EmptyUtil.isEmpty(selectedRowCol)) {
                return;
            }

            StringBuilder creditorName = new StringBuilder();
            StringBuilder creditorId = new StringBuilder();
            // Each entry is followed by ';', so two rows A and B give "A;B;" with a trailing
            // separator, unlike the joined text in setCreditor.
            for (ListSelectedRow row : selectedRowCol) {
                creditorName.append(row.getName()).append(';');
                creditorId.append(row.getPrimaryKeyValue()).append(';');
            }
            this.getModel().setValue("filter_creditor", creditorName.toString());
            this.getModel().setValue("filter_creditorid", creditorId.toString());
        }
    }

    /**
     * 设置债权人类型可选项
     *
     * @param inGroup 是否集团内
     */
    protected void setCreditorTypeComboItem(boolean inGroup) {
        // In-group gives inner unit and settlement centre; otherwise bank, financial org, customer
        // and other.
        List<String> comboItemValues = new ArrayList<>(10);
        if (inGroup) {
            comboItemValues.addAll(Arrays.asList(CreditorTypeEnum.INNERUNIT.getValue(), CreditorTypeEnum.SETTLECENTER.getValue()));
        } else {
            comboItemValues.addAll(Arrays.asList(CreditorTypeEnum.BANK.getValue(), CreditorTypeEnum.FINORG.getValue(),
                    CreditorTypeEnum.CUSTOM.getValue(), CreditorTypeEnum.OTHER.getValue()));
        }
        TmcViewInputHelper.resetComboItems(comboItemValues, "filter_creditortype", this.getView());
    }

    // 债权性质变化时
    protected void setValuesWhenCreditorNatureChanged(ChangeData[] valSet) {
        // Only the first change-set entry is read; its new value is the full comma-separated
        // selection.
        String newValue = (String) valSet[0].getNewValue();
        creditorNatureChanged(newValue);
    }

    protected void creditorNatureChanged(String newValue) {
        // An empty value returns before any change, so visibility and type options keep their last
        // state.
        if (EmptyUtil.isEmpty(newValue)) {
            return;
        }
        String[] values = newValue.split(",");
        // Three parts after splitting count as all natures selected; then type and creditor are
        // hidden and the type options are left as they were.
        boolean notCheckAll = !isCheckAll(values);
        this.getView().setVisible(notCheckAll, new String[]{"filter_creditortype", "filter_creditor"});
        // 未全选时显示债权人类型和债权人，并按是否集团内重置债权人类型可选项
        if (notCheckAll) {
            // The second part decides in-group: ",ingroup," splits into "" and "ingroup", two
            // parts, so the fields show with in-group types.
            String creditorNature = values[1];
            this.setCreditorTypeComboItem("ingroup".equals(creditorNature));
        }
    }

    private boolean isCheckAll(String[] values) {
        return values.length == 3;
    }

    /**
     * Copies the chosen settlement centres into the creditor name and id fields, joined with ';'
     * and no trailing separator, e.g. "C1;C2" and "11;12".
     */
    protected void setCreditor() {
        DynamicObjectCollection value = (DynamicObjectCollection) this.getModel().getValue("filter_settlecenter");
        List<String> settId = new ArrayList<>(value.size());
        List<String> settName = new ArrayList<>(value.size());
        DynamicObject object;
        for (DynamicObject dynamicObject : value) {
            object = dynamicObject.getDynamicObject("fbasedataid");
            settId.add(String.valueOf(object.getLong("id")));
            settName.add(object.getString("name"));
        }

        if (settId.size() > 0 && settName.size() > 0) {
            this.getModel().setValue("filter_creditor", String.join(";", settName));
            this.getModel().setValue("filter_creditorid", String.join(";", settId));
        } else {
            this.getModel().setValue("filter_creditor", "");
            this.getModel().setValue("filter_creditorid", "");
        }
    }

    protected String getTypeOtherValue() {
        return CreditorTypeEnum.OTHER.getValue();
    }

    protected void showF7(String creditorType) {
        String f7FormId = this.getF7FormId(creditorType);
        // The picker is built from the form id mapped from the type; results come back through
        // CLOSECALLBACK_ACTION_ID.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(f7FormId, true, 3, true);
        this.addCustomFilter(creditorType, lsp);
        this.addCustomParam(creditorType, lsp);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSECALLBACK_ACTION_ID);
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    protected String getF7FormId(String type) {
        // The type is lowercased before the lookup, so a mixed-case type maps the same way.
        return CreditorTypeEnum.getFormIdByValue(type.toLowerCase());
    }

    /**
     * Bank keeps finorgtype.type "0", settlement centre "1", financial org any other value; other
     * types get no type filter. Every type also keeps only rows with enable = "1".
     */
    protected void addCustomFilter(String type, ListShowParameter lsp) {
        List<QFilter> lspQFilter = lsp.getListFilterParameter().getQFilters();
        String finOrgType = "finorgtype.type";
        if (CreditorTypeEnum.BANK.getValue().equals(type)) {
            lspQFilter.add(new QFilter(finOrgType, "=", "0"));
        } else if (CreditorTypeEnum.SETTLECENTER.getValue().equals(type)) {
            lspQFilter.add(new QFilter(finOrgType, "=", "1"));
        } else if (CreditorTypeEnum.FINORG.getValue().equals(type)) {
            lspQFilter.add(new QFilter(finOrgType, "not in", Arrays.asList("0", "1")));
        }
        lspQFilter.add(new QFilter("enable", "=", "1"));// 通用条件，只查启用的
    }

    protected void addCustomParam(String type, ListShowParameter lsp) {
        // Only the inner-unit picker gets this custom parameter; other types get none.
        if (CreditorTypeEnum.INNERUNIT.getValue().equals(type)) {
            lsp.setCustomParam("orgFuncId","08");
        }
    }
}
