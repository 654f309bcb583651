// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

/** An immutable, re-readable table of rows; hasNext()/next() keep a cursor of their own. */
public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {
    DataSet addField(String expr, String alias);
    DataSet addFields(String[] exprs, String[] aliases);
    DataSet addNullField(String... fields);
    DataSet updateField(String field, String expr);
    DataSet updateFields(String[] fields, String[] exprs);
    DataSet select(String exprList);
    DataSet select(String[] exprs);
    DataSet filter(String expr);
    DataSet filter(FilterFunction f);
    DataSet where(String expr);
    DataSet orderBy(String[] fields);
    DataSet removeFields(String... fields);
    DataSet union(DataSet... others);
    DataSet copy();
    DataSet distinct();
    DataSet top(int n);
    /** Rows from {@code offset}, at most {@code length} of them (clamped). */
    DataSet range(int offset, int length);
    DataSet executeSql(String sql);
    DataSet map(MapFunction f);
    DataSet[] splitByFilter(String[] preds, boolean includeRest);
    DataSet[] splitByGroup(String[] fields);
    GroupbyDataSet groupBy(String[] fields);
    GroupbyDataSet groupBy();
    JoinDataSet join(DataSet other);
    JoinDataSet join(DataSet other, JoinType type);
    JoinDataSet leftJoin(DataSet other);
    JoinDataSet fullJoin(DataSet other);
    /** Number of rows whose field is non-null (distinct values when {@code distinct}). */
    int count(String field, boolean distinct);
    RowMeta getRowMeta();
    boolean isEmpty();
    @Override
    void close();
}
