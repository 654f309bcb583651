// Stand-in for the host platform's ListShowParameter (kd.bos.list): written from the project's calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** How a list (or an F7 selection list) of the entity billFormId is opened. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean isolationOrg = true;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private boolean multiSelect;
    private int f7Style;
    private boolean showApproved;

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public String getBillFormId() { return billFormId; }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    public boolean isIsolationOrg() { return isolationOrg; }

    public void setIsolationOrg(boolean isolationOrg) { this.isolationOrg = isolationOrg; }

    public boolean isShowFilter() { return showFilter; }

    public void setShowFilter(boolean showFilter) { this.showFilter = showFilter; }

    public boolean isShowQuickFilter() { return showQuickFilter; }

    public void setShowQuickFilter(boolean showQuickFilter) { this.showQuickFilter = showQuickFilter; }

    public boolean isMultiSelect() { return multiSelect; }

    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    public int getF7Style() { return f7Style; }

    public void setF7Style(int f7Style) { this.f7Style = f7Style; }

    public boolean isShowApproved() { return showApproved; }

    public void setShowApproved(boolean showApproved) { this.showApproved = showApproved; }
}
