// Stand-in for the host platform's BeforeF7SelectEvent (kd.bos.form.field.events): written from the project's calls.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** Raised before a reference field opens its selection list; the listeners may change the list's parameter. */
public class BeforeF7SelectEvent extends EventObject {
    private FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() { return formShowParameter; }

    public void setFormShowParameter(FormShowParameter formShowParameter) { this.formShowParameter = formShowParameter; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
