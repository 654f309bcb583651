// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);
    JoinDataSet select(String[] fields);
    JoinDataSet select(String[] leftFields, String[] rightFields);
    DataSet finish();
}
