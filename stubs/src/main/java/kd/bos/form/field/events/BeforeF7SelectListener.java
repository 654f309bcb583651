// Stand-in for the host platform's BeforeF7SelectListener (kd.bos.form.field.events): written from the project's calls.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
