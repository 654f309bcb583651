// Stand-in for the host platform's Control (kd.bos.form.control): written from the project's calls.
package kd.bos.form.control;

import java.util.function.Consumer;

/** A control of a page, known by its key. What it shows to a person goes to the host's note listener. */
public class Control {
    private String key;
    private Consumer<String> noteListener;

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    /** The host's listener for what this control shows (one line per change). */
    public void setNoteListener(Consumer<String> noteListener) { this.noteListener = noteListener; }

    protected void note(String text) {
        if (noteListener != null) {
            noteListener.accept(text);
        }
    }
}
