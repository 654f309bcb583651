// Stand-in for the host platform's report list data plugin base (kd.bos.entity.report): written from the project's calls.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * Base of report data plugins. The host sets the query parameter, then calls query(param, null) and
 * getColumns(columns) on the same instance.
 */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The report's columns; the default leaves them unchanged. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
