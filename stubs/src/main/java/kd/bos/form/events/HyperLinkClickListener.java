// Stand-in for the host platform's HyperLinkClickListener (kd.bos.form.events): written from the project's calls.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
