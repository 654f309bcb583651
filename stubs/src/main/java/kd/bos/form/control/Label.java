// Stand-in for the host platform's label control (kd.bos.form.control.Label): written from the project's calls.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text;
        note("label " + getKey() + ": " + text);
    }
}
