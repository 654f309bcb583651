// Stand-in for the host platform's DataSet API (kd.bos.algo): a row of the in-memory engine with lenient getters.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** A view of one row's values; getters convert (number to String, numeric String to Long, ...). */
public final class MemRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(String field) { return values[MemDataSet.index(meta, field)]; }

    @Override
    public Object get(int index) { return values[index]; }

    @Override
    public BigDecimal getBigDecimal(String field) { return Values.toBig(get(field)); }

    @Override
    public BigDecimal getBigDecimal(int index) { return Values.toBig(get(index)); }

    @Override
    public Date getDate(String field) { return Values.toDate(get(field)); }

    @Override
    public Double getDouble(String field) {
        BigDecimal b = getBigDecimal(field);
        return b == null ? null : b.doubleValue();
    }

    @Override
    public Long getLong(String field) { return Values.toLong(get(field)); }

    @Override
    public Long getLong(int index) { return Values.toLong(get(index)); }

    @Override
    public String getString(String field) { return Values.text(get(field)); }

    @Override
    public String getString(int index) { return Values.text(get(index)); }

    @Override
    public int size() { return values.length; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        String[] names = meta.getFieldNames();
        for (int i = 0; i < values.length; i++) sb.append(i == 0 ? "" : ", ").append(i < names.length ? names[i] : "#" + i).append('=').append(values[i]);
        return sb.append('}').toString();
    }
}
