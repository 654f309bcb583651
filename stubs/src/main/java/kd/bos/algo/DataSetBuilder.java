// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

/** Collects rows (values stored as given, copied) and builds a DataSet. */
public interface DataSetBuilder {
    DataSetBuilder append(Object[] values);
    DataSetBuilder append(Row row);
    DataSet build();
}
