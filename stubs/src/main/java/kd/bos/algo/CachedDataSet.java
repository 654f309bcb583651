// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

import java.util.List;

public interface CachedDataSet {
    /** {@code count} rows from the 0-based {@code start}. */
    List<Row> getList(int start, int count);
    int getRowCount();
    RowMeta getRowMeta();
    DataSet toDataSet(Algo algo, boolean closeCache);
}
