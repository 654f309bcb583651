// Stand-in for the host platform's DataSet API (kd.bos.algo): the Algo factory, DataSetBuilder and cached result sets.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** Creates in-memory DataSets; also keeps the cached result sets that Algo.getCacheDataSet returns. */
public final class MemAlgo extends Algo {
    private static final Map<String, DataSet> CACHE = new ConcurrentHashMap<>();

    @Override
    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        List<Object[]> rows = new ArrayList<>();
        int w = meta.getFields().length;
        return new DataSetBuilder() {
            public DataSetBuilder append(Object[] values) {
                rows.add(MemDataSet.fit(values, w));
                return this;
            }

            public DataSetBuilder append(Row row) {
                Object[] v = new Object[Math.min(w, row.size())];
                for (int i = 0; i < v.length; i++) v[i] = row.get(i);
                return append(v);
            }

            public DataSet build() { return new MemDataSet(meta, new ArrayList<>(rows)); }
        };
    }

    /** Values are copied and stored as given (no type check). */
    @Override
    public DataSet createDataSet(List<Object[]> rows, RowMeta meta) {
        DataSetBuilder b = createDataSetBuilder(meta);
        rows.forEach(b::append);
        return b.build();
    }

    /** Registers a report result under an id, for {@link Algo#getCacheDataSet}. */
    public static void putCache(String resultId, DataSet ds) {
        CACHE.put(resultId, new MemDataSet(ds.getRowMeta(), MemDataSet.rowsOf(ds)));
    }

    /** The set registered under the id; throws when there is none. */
    public static CachedDataSet getCache(String resultId) {
        MemDataSet ds = (MemDataSet) CACHE.get(resultId);
        if (ds == null) throw new IllegalStateException("no cached DataSet for result id " + resultId);
        return new CachedDataSet() {
            public List<Row> getList(int start, int count) {
                List<Row> out = new ArrayList<>();
                for (int i = Math.max(0, start); i < Math.min(ds.rows.size(), (long) start + count); i++) out.add(new MemRow(ds.meta, ds.rows.get(i)));
                return out;
            }

            public int getRowCount() { return ds.rows.size(); }

            public RowMeta getRowMeta() { return ds.meta; }

            public DataSet toDataSet(Algo algo, boolean closeCache) { return ds.copy(); }
        };
    }
}
