// Stand-in for the host platform's ReportColumnGroup (kd.bos.entity.report): written from the project's calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() { return children; }

    public void setChildren(List<AbstractReportColumn> children) { this.children = children; }
}
