// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

public interface MapFunction {
    /** Values in the order of {@link #getResultRowMeta()}. */
    Object[] map(Row row);
    RowMeta getResultRowMeta();
}
