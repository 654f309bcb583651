// Stand-in for the host platform's ShowFormHelper (kd.bos.form): written from the project's calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A parameter that opens the selection list (F7) of the entity formId. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.setF7Style(f7Style);
        p.setShowApproved(isShowApproved);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
