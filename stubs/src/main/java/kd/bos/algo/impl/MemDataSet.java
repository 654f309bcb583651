// Stand-in for the host platform's DataSet API (kd.bos.algo): the materialised, immutable in-memory DataSet.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.impl.Expressions.Item;
import kd.bos.algo.impl.Expressions.Scope;
import kd.bos.algo.impl.Expressions.X;

/**
 * A DataSet holding its rows in memory. Rows are never changed after construction, so operations
 * share them freely, never consume their input and keep working after close(); only hasNext()/next()
 * keep a cursor, per object.
 */
public final class MemDataSet implements DataSet {
    final RowMeta meta;
    final List<Object[]> rows;
    private int cursor;

    /** Wraps rows whose arrays have exactly the meta's width and are not changed afterwards. */
    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    static Object[] fit(Object[] values, int width) {
        return values != null && values.length == width ? values.clone() : Arrays.copyOf(values == null ? new Object[0] : values, width);
    }

    /** The rows of any DataSet as value arrays. */
    static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet) return ((MemDataSet) ds).rows;
        List<Object[]> out = new ArrayList<>();
        for (Row r : ds) {
            Object[] v = new Object[r.size()];
            for (int i = 0; i < v.length; i++) v[i] = r.get(i);
            out.add(v);
        }
        return out;
    }

    private Scope scope() {
        return new Scope(meta);
    }

    private int index(String field) {
        return index(meta, field);
    }

    static int index(RowMeta meta, String field) {
        int i = meta.getFieldIndex(field.trim());
        if (i < 0) throw new IllegalArgumentException("no field '" + field + "' in " + Arrays.toString(meta.getFieldNames()));
        return i;
    }

    private MemDataSet with(List<Object[]> newRows) {
        return new MemDataSet(meta, newRows);
    }

    /** Evaluates select items over rows (items compiled against the rows' scope). */
    static MemDataSet project(List<Item> items, List<Object[]> rows) {
        Field[] fields = new Field[items.size()];
        for (int j = 0; j < fields.length; j++) fields[j] = new Field(items.get(j).name(), items.get(j).x().type());
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[fields.length];
            for (int j = 0; j < v.length; j++) v[j] = Values.coerce(items.get(j).x().eval(r), fields[j].getDataType());
            out.add(v);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    /** Replaces column {@code at} (or appends when -1) by the values of x. */
    private MemDataSet withColumn(int at, String name, X x) {
        Field[] fields = meta.getFields();
        int w = fields.length + (at < 0 ? 1 : 0), col = at < 0 ? fields.length : at;
        fields = Arrays.copyOf(fields, w);
        fields[col] = new Field(name, x.type());
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = Arrays.copyOf(r, w);
            v[col] = Values.coerce(x.eval(r), x.type());
            out.add(v);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    // ---------------------------------------------------------------- columns

    @Override
    public DataSet select(String exprList) {
        return select(Expressions.split(exprList).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] exprs) {
        Scope sc = scope();
        List<Item> items = new ArrayList<>();
        for (String e : exprs) {
            if (e != null && !e.isBlank()) items.add(Expressions.item(e, sc));
        }
        return project(items, rows);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return withColumn(meta.getFieldIndex(alias.trim()), alias.trim(), Expressions.expr(expr, scope()));
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        DataSet ds = this;
        for (int i = 0; i < exprs.length; i++) ds = ds.addField(exprs[i], aliases[i]);
        return ds;
    }

    @Override
    public DataSet addNullField(String... fields) {
        MemDataSet ds = this;
        for (String f : fields) ds = ds.withColumn(ds.meta.getFieldIndex(f.trim()), f.trim(), new X(r -> null, Values.ANY));
        return ds;
    }

    @Override
    public DataSet updateField(String field, String expr) {
        int i = index(field);
        return withColumn(i, meta.getFieldNames()[i], Expressions.expr(expr, scope()));
    }

    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        DataSet ds = this;
        for (int i = 0; i < fields.length; i++) ds = ds.updateField(fields[i], exprs[i]);
        return ds;
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<Integer> drop = new HashSet<>();
        for (String f : fields) {
            int i = f == null ? -1 : meta.getFieldIndex(f.trim());
            if (i >= 0) drop.add(i);
        }
        Field[] all = meta.getFields();
        List<Item> keep = new ArrayList<>();
        for (int i = 0; i < all.length; i++) {
            int p = i;
            if (!drop.contains(i)) keep.add(new Item(new X(r -> r[p], all[i].getDataType()), all[i].getName()));
        }
        return project(keep, rows);
    }

    // ---------------------------------------------------------------- rows

    @Override
    public DataSet filter(String expr) {
        if (expr == null || expr.isBlank()) return copy();
        X p = Expressions.expr(expr, scope());
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Values.truthy(p.eval(r))) out.add(r);
        }
        return with(out);
    }

    @Override
    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (f.test(new MemRow(meta, r))) out.add(r);
        }
        return with(out);
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr);
    }

    private static final Pattern DIRECTION = Pattern.compile("(?is)(.*?)\\s+(asc|desc)");

    /** Items {@code expr [asc|desc]}; an item may itself be a comma list. Stable; nulls sort lowest. */
    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        Scope sc = scope();
        for (String f : fields) {
            for (String item : Expressions.split(f)) {
                Matcher m = DIRECTION.matcher(item);
                boolean desc = m.matches() && m.group(2).equalsIgnoreCase("desc");
                X x = Expressions.expr(m.matches() ? m.group(1) : item, sc);
                Comparator<Object[]> c = (a, b) -> Values.order(x.eval(a), x.eval(b));
                cmp = cmp.thenComparing(desc ? c.reversed() : c);
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return with(out);
    }

    @Override
    public DataSet top(int n) {
        return range(0, n);
    }

    @Override
    public DataSet range(int offset, int length) {
        int from = Math.max(0, Math.min(offset, rows.size()));
        int to = (int) Math.max(from, Math.min((long) from + Math.max(length, 0), rows.size()));
        return with(new ArrayList<>(rows.subList(from, to)));
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rows) seen.putIfAbsent(keyOf(r, null), r);
        return with(new ArrayList<>(seen.values()));
    }

    static List<Object> keyOf(Object[] values, int[] cols) {
        List<Object> k = new ArrayList<>();
        for (int i = 0; i < (cols == null ? values.length : cols.length); i++) k.add(Values.key(values[cols == null ? i : cols[i]]));
        return k;
    }

    @Override
    public DataSet union(DataSet... others) {
        Field[] fields = meta.getFields();
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            if (o == null) continue;
            DataType[] types = o.getRowMeta().getDataTypes();
            for (int i = 0; i < Math.min(types.length, fields.length); i++) {
                if (fields[i].getDataType() == null || fields[i].getDataType() == Values.ANY) fields[i] = new Field(fields[i].getName(), types[i]);
                // a decimal column unioned under a whole-number one (a "0" literal) keeps its fractions
                if (types[i] instanceof BigDecimalType && fields[i].getDataType() instanceof NumericType) fields[i] = new Field(fields[i].getName(), types[i]);
            }
            for (Object[] r : rowsOf(o)) out.add(r.length == fields.length ? r : fit(r, fields.length));
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet map(MapFunction f) {
        RowMeta rm = f.getResultRowMeta();
        int w = rm.getFields().length;
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) out.add(fit(f.map(new MemRow(meta, r)), w));
        return new MemDataSet(rm, out);
    }

    /** One set per predicate (rows matching it), plus the rows matching none when includeRest. */
    @Override
    public DataSet[] splitByFilter(String[] preds, boolean includeRest) {
        List<List<Object[]>> parts = new ArrayList<>();
        List<X> xs = new ArrayList<>();
        for (String p : preds) {
            xs.add(Expressions.expr(p, scope()));
            parts.add(new ArrayList<>());
        }
        List<Object[]> rest = new ArrayList<>();
        for (Object[] r : rows) {
            boolean any = false;
            for (int i = 0; i < xs.size(); i++) {
                if (Values.truthy(xs.get(i).eval(r))) {
                    parts.get(i).add(r);
                    any = true;
                }
            }
            if (!any) rest.add(r);
        }
        if (includeRest) parts.add(rest);
        return parts.stream().map(this::with).toArray(DataSet[]::new);
    }

    /** One set per distinct key, ordered by key ascending (nulls first). */
    @Override
    public DataSet[] splitByGroup(String[] fields) {
        int[] cols = Arrays.stream(fields).mapToInt(this::index).toArray();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) groups.computeIfAbsent(keyOf(r, cols), k -> new ArrayList<>()).add(r);
        List<List<Object[]>> parts = new ArrayList<>(groups.values());
        parts.sort((a, b) -> {
            for (int c : cols) {
                int d = Values.order(a.get(0)[c], b.get(0)[c]);
                if (d != 0) return d;
            }
            return 0;
        });
        return parts.stream().map(this::with).toArray(DataSet[]::new);
    }

    @Override
    public int count(String field, boolean distinct) {
        int i = index(field);
        Set<Object> values = new HashSet<>();
        int n = 0;
        for (Object[] r : rows) {
            if (r[i] != null && (!distinct || values.add(Values.key(r[i])))) n++;
        }
        return n;
    }

    // ---------------------------------------------------------------- group, join, sql

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Group(this, fields);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new Group(this, null);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new Join(this, other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join(this, other, type == null ? JoinType.INNER : type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new Join(this, other, JoinType.LEFT);
    }

    @Override
    public JoinDataSet fullJoin(DataSet other) {
        return new Join(this, other, JoinType.FULL);
    }

    private static final Pattern SQL = Pattern.compile("(?is)\\s*select\\s+(.*?)(?:\\s+group\\s+by\\s+(.*?))?(?:\\s+order\\s+by\\s+(.*?))?\\s*");
    private static final Pattern AGG = Pattern.compile("(?is)(sum|max)\\s*\\((.*)\\)\\s*(?:as\\s+)?([^\\s()]+)?");

    /**
     * {@code select keys..., sum(expr) [as] alias, ... [group by ...] [order by ...]} over this set (no FROM):
     * non-aggregate items are the group keys; output columns follow the select order.
     */
    @Override
    public DataSet executeSql(String sql) {
        Matcher m = SQL.matcher(sql);
        if (!m.matches()) throw new IllegalArgumentException("unsupported SQL: " + sql);
        List<String> keys = new ArrayList<>();
        List<Matcher> aggs = new ArrayList<>();
        List<Boolean> isAgg = new ArrayList<>();
        for (String item : Expressions.split(m.group(1))) {
            Matcher a = AGG.matcher(item);
            isAgg.add(a.matches());
            if (a.matches()) aggs.add(a);
            else keys.add(item);
        }
        Group g = new Group(this, keys.toArray(new String[0]));
        for (Matcher a : aggs) {
            String alias = a.group(3) == null ? a.group(0).trim() : a.group(3);
            if (a.group(1).equalsIgnoreCase("sum")) g.sum(a.group(2), alias);
            else g.agg(false, a.group(2), alias);
        }
        DataSet r = g.finish();
        String[] names = r.getRowMeta().getFieldNames(), ordered = new String[names.length];
        for (int i = 0, k = 0, a = keys.size(); i < isAgg.size(); i++) ordered[i] = names[isAgg.get(i) ? a++ : k++];
        r = r.select(ordered);
        return m.group(3) == null ? r : r.orderBy(new String[] {m.group(3)});
    }

    // ---------------------------------------------------------------- reading

    @Override
    public Iterator<Row> iterator() {
        // Each call starts again from the first row and leaves the rows in place, so this stub can
        // be read any number of times, unlike the platform's DataSet, which can be iterated only
        // once and needs copy() before it is read again.
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<>() {
            public boolean hasNext() { return it.hasNext(); }

            public Row next() { return new MemRow(meta, it.next()); }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (cursor >= rows.size()) throw new NoSuchElementException();
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public DataSet copy() {
        return with(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** Nothing to release: derived sets stay readable. */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(meta.toString());
        for (Object[] r : rows) sb.append('\n').append(Arrays.toString(r));
        return sb.toString();
    }

    // ---------------------------------------------------------------- builders

    /** groupBy: keys are select items ({@code expr [as alias]}); aggregates are added in call order. */
    static final class Group implements GroupbyDataSet {
        private final MemDataSet src;
        private final List<Item> keys = new ArrayList<>();
        private final List<Item> aggs = new ArrayList<>();
        private final List<Boolean> sums = new ArrayList<>();

        Group(MemDataSet src, String[] keys) {
            this.src = src;
            for (String k : keys == null ? new String[0] : keys) {
                if (k != null && !k.isBlank()) this.keys.add(Expressions.item(k, src.scope()));
            }
        }

        GroupbyDataSet agg(boolean sum, String expr, String alias) {
            X x = Expressions.expr(expr, src.scope());
            DataType t = !sum || x.type() instanceof IntegerType || x.type() instanceof LongType ? x.type() : DataType.BigDecimalType;
            aggs.add(new Item(new X(x.ev(), t), alias.trim()));
            sums.add(sum);
            return this;
        }

        @Override
        public GroupbyDataSet sum(String expr) {
            return agg(true, expr, expr);
        }

        @Override
        public GroupbyDataSet sum(String expr, String alias) {
            return agg(true, expr, alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return agg(false, field, field);
        }

        /** One row per distinct key (first-seen order); sums are null when every input is null. */
        @Override
        public DataSet finish() {
            int nk = keys.size(), w = nk + aggs.size();
            Field[] fields = new Field[w];
            for (int j = 0; j < w; j++) {
                Item it = j < nk ? keys.get(j) : aggs.get(j - nk);
                fields[j] = new Field(it.name(), it.x().type());
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : src.rows) {
                Object[] k = new Object[nk];
                for (int j = 0; j < nk; j++) k[j] = Values.coerce(keys.get(j).x().eval(r), fields[j].getDataType());
                Object[] acc = groups.computeIfAbsent(keyOf(k, null), key -> Arrays.copyOf(k, w));
                for (int j = nk; j < w; j++) {
                    Object v = aggs.get(j - nk).x().eval(r);
                    if (v == null) continue;
                    if (sums.get(j - nk)) acc[j] = acc[j] == null ? Values.toBig(v) : ((java.math.BigDecimal) acc[j]).add(Values.toBig(v));
                    else if (acc[j] == null || Values.order(v, acc[j]) > 0) acc[j] = v;
                }
            }
            List<Object[]> out = new ArrayList<>(groups.values());
            for (Object[] r : out) {
                for (int j = nk; j < w; j++) {
                    DataType t = fields[j].getDataType();
                    if (r[j] != null && sums.get(j - nk) && (t instanceof IntegerType || t instanceof LongType)) {
                        long l = ((java.math.BigDecimal) r[j]).longValue();
                        r[j] = t instanceof IntegerType && l == (int) l ? (Object) (int) l : (Object) l;
                    }
                }
            }
            return new MemDataSet(new RowMeta(fields), out);
        }
    }

    /**
     * join: rows are matched on the ANDed on-pairs by value (across number types and numeric text);
     * null keys never match. Select items see the left columns then the right ones, so a name on both
     * sides means the left column, except in the right list of select(left, right), where the right
     * column wins. With one select list, a full join's right-only rows give such a name the right value.
     */
    static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private final List<String[][]> selects = new ArrayList<>();

        Join(MemDataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[] {leftField.trim(), rightField.trim()});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            selects.add(new String[][] {fields, null});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            selects.add(new String[][] {leftFields, rightFields});
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta lm = left.meta, rm = right.getRowMeta();
            List<Object[]> rrows = rowsOf(right);
            int nl = lm.getFields().length, nr = rm.getFields().length;
            int[] lk = new int[on.size()], rk = new int[on.size()];
            for (int i = 0; i < lk.length; i++) {
                lk[i] = left.index(on.get(i)[0]);
                rk[i] = index(rm, on.get(i)[1]);
            }
            Map<List<Object>, List<Integer>> index = new HashMap<>();
            for (int i = 0; i < rrows.size(); i++) {
                List<Object> k = keyOf(rrows.get(i), rk);
                if (!k.contains(null)) index.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
            }
            List<Object[]> out = new ArrayList<>();
            Set<Integer> matched = new LinkedHashSet<>();
            for (Object[] l : left.rows) {
                List<Integer> hits = index.getOrDefault(keyOf(l, lk), List.of());
                for (int i : hits) out.add(concat(l, rrows.get(i), nl, nr));
                matched.addAll(hits);
                if (hits.isEmpty() && type != JoinType.INNER) out.add(concat(l, null, nl, nr));
            }
            String[] ln = lm.getFieldNames(), rn = rm.getFieldNames();
            boolean oneList = selects.isEmpty() || selects.get(0)[1] == null;
            for (int i = 0; type == JoinType.FULL && i < rrows.size(); i++) {
                if (matched.contains(i)) continue;
                Object[] v = concat(null, rrows.get(i), nl, nr);
                for (int c = 0; oneList && c < nr; c++) {
                    int li = lm.getFieldIndex(rn[c]);
                    if (li >= 0) v[li] = v[nl + c];
                }
                out.add(v);
            }
            DataType[] lt = lm.getDataTypes(), rt = rm.getDataTypes();
            Scope leftFirst = new Scope(cat(ln, rn), cat(lt, rt), null);
            int[] rpos = new int[nl + nr];
            for (int i = 0; i < rpos.length; i++) rpos[i] = i < nr ? nl + i : i - nr;
            Scope rightFirst = new Scope(cat(rn, ln), cat(rt, lt), rpos);
            List<Item> items = new ArrayList<>();
            if (selects.isEmpty()) {
                for (String n : ln) items.add(Expressions.item(n, leftFirst));
                for (int i = 0; i < nr; i++) {
                    int p = nl + i;
                    if (lm.getFieldIndex(rn[i]) < 0) items.add(new Item(new X(row -> row[p], rt[i]), rn[i]));
                }
            } else {
                String[][] s = selects.get(0);
                addItems(items, s[0], leftFirst);
                if (s[1] != null) addItems(items, s[1], rightFirst);
            }
            DataSet ds = project(items, out);
            for (int i = 1; i < selects.size(); i++) {
                ds = ds.select(selects.get(i)[1] == null ? selects.get(i)[0] : cat(selects.get(i)[0], selects.get(i)[1]));
            }
            return ds;
        }

        private static void addItems(List<Item> items, String[] exprs, Scope sc) {
            for (String e : exprs) {
                if (e != null && !e.isBlank()) items.add(Expressions.item(e, sc));
            }
        }

        private static Object[] concat(Object[] l, Object[] r, int nl, int nr) {
            Object[] v = new Object[nl + nr];
            if (l != null) System.arraycopy(l, 0, v, 0, Math.min(nl, l.length));
            if (r != null) System.arraycopy(r, 0, v, nl, Math.min(nr, r.length));
            return v;
        }

        private static <T> T[] cat(T[] a, T[] b) {
            T[] c = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, c, a.length, b.length);
            return c;
        }
    }
}
