// Stand-in for the host platform's BasedataEdit (kd.bos.form.field): written from the project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** The edit of a reference (base data) field; it opens a selection list (F7). */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { beforeF7SelectListeners.add(listener); }

    /** Tells the listeners that the selection list is about to open. */
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : beforeF7SelectListeners) {
            l.beforeF7Select(e);
        }
    }
}
