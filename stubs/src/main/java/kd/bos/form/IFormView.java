// Stand-in for the host platform's IFormView (kd.bos.form): written from the project's calls.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** A page as the plugins see it: its model, controls, show parameter, notifications and child forms. */
public interface IFormView {
    String getPageId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    /** The control of that key (a field edit, the report list, a chart, ...). */
    <T> T getControl(String key);

    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    /** Shows the current model value of the field again (after a change made without events). */
    void updateView(String key);
}
