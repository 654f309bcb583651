// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

import java.util.List;

/** Entry point: Algo.create(name) gives a factory for DataSets. Cached sets are registered with kd.bos.algo.impl.MemAlgo.putCache. */
public abstract class Algo {
    public static Algo create(String name) {
        return new kd.bos.algo.impl.MemAlgo();
    }

    public abstract DataSetBuilder createDataSetBuilder(RowMeta meta);

    public abstract DataSet createDataSet(List<Object[]> rows, RowMeta meta);

    /** The DataSet registered under this id with kd.bos.algo.impl.MemAlgo.putCache (throws if none). */
    public static CachedDataSet getCacheDataSet(String resultId) {
        return kd.bos.algo.impl.MemAlgo.getCache(resultId);
    }
}
