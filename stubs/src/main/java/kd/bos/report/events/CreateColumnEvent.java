// Stand-in for the host platform's CreateColumnEvent (kd.bos.report.events): written from the project's calls.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/** Raised once the columns of a query's result are known; the plugins may change them. */
public class CreateColumnEvent extends EventObject {
    private final List<AbstractReportColumn> columns;
    private final ReportQueryParam queryParam;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns, ReportQueryParam queryParam) {
        super(source);
        this.columns = columns;
        this.queryParam = queryParam;
    }

    public List<AbstractReportColumn> getColumns() { return columns; }

    public ReportQueryParam getQueryParam() { return queryParam; }
}
