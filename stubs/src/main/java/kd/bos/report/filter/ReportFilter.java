// Stand-in for the host platform's ReportFilter (kd.bos.report.filter): written from the project's calls.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

/** The filter panel of a report; search() runs the query as the panel's search button does. */
public class ReportFilter extends Control {
    private Runnable searchAction;

    /** What search() does (set by the host). */
    public void setSearchAction(Runnable searchAction) { this.searchAction = searchAction; }

    public void search() {
        if (searchAction != null) {
            searchAction.run();
        }
    }
}
