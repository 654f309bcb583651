// Stand-in for the host platform's report cache (kd.bos.entity.report): written from the project's calls.
package kd.bos.entity.report;

public interface IReportCache {
    /** The last result of the report list listKey on page pageId, or null. */
    ReportTaskResult getReportTaskResult(String pageId, String listKey);

    void putReportTaskResult(String pageId, String listKey, ReportTaskResult result);
}
