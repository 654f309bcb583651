// Stand-in for the host platform's Container (kd.bos.form.container): written from the project's calls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

/** A panel holding other controls. */
public class Container extends Control {
    private boolean collapse;

    public boolean isCollapse() { return collapse; }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        note("panel " + getKey() + (collapse ? " collapsed" : " expanded"));
    }
}
