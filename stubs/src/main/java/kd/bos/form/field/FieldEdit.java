// Stand-in for the host platform's FieldEdit (kd.bos.form.field): written from the project's calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The edit control of a field. */
public class FieldEdit extends Control {
    private boolean mustInput;

    public boolean isMustInput() { return mustInput; }

    public void setMustInput(boolean mustInput) {
        if (this.mustInput == mustInput) {
            return;
        }
        this.mustInput = mustInput;
        note(getKey() + (mustInput ? " must-input" : " not must-input"));
    }
}
