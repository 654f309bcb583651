// Stand-in for the host platform's TreeReportListEvent (kd.bos.report.events): written from the project's calls.
package kd.bos.report.events;

import java.util.EventObject;

/** Asks the plugins whether the report list shows a tree, and which column expands it. */
public class TreeReportListEvent extends EventObject {
    private boolean treeReportList;
    private String treeExpandColId;

    public TreeReportListEvent(Object source) {
        super(source);
    }

    public boolean isTreeReportList() { return treeReportList; }

    public void setTreeReportList(boolean treeReportList) { this.treeReportList = treeReportList; }

    public String getTreeExpandColId() { return treeExpandColId; }

    public void setTreeExpandColId(String treeExpandColId) { this.treeExpandColId = treeExpandColId; }
}
