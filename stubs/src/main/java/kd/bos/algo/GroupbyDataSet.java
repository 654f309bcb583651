// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

/** Mutable aggregation builder: sum/max add an aggregate and return this. */
public interface GroupbyDataSet {
    GroupbyDataSet sum(String expr);
    GroupbyDataSet sum(String expr, String alias);
    GroupbyDataSet max(String field);
    DataSet finish();
}
