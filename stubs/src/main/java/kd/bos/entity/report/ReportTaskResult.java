// Stand-in for the host platform's ReportTaskResult (kd.bos.entity.report): written from the project's calls.
package kd.bos.entity.report;

import java.io.Serializable;

/** A finished report query: the id under which its rows are cached, and their count. */
public class ReportTaskResult implements Serializable {
    private String resultId;
    private int rowCount;

    public ReportTaskResult() {
    }

    public ReportTaskResult(String resultId, int rowCount) {
        this.resultId = resultId;
        this.rowCount = rowCount;
    }

    public String getResultId() { return resultId; }

    public void setResultId(String resultId) { this.resultId = resultId; }

    public int getRowCount() { return rowCount; }

    public void setRowCount(int rowCount) { this.rowCount = rowCount; }
}
