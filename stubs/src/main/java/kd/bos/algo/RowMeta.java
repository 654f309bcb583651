// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Column layout of a DataSet. */
public class RowMeta {
    private final Field[] fields;
    private Map<String, Integer> index;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i].trim(), types[i]);
        }
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public Field[] getFields() { return fields.clone(); }

    public DataType[] getDataTypes() {
        return Arrays.stream(fields).map(Field::getDataType).toArray(DataType[]::new);
    }

    public DataType getFieldDataType(int i) { return fields[i].getDataType(); }

    /** Index of a column (exact name first, then ignoring case), or -1. */
    public int getFieldIndex(String name) {
        if (index == null) {
            Map<String, Integer> m = new HashMap<>();
            for (int i = fields.length - 1; i >= 0; i--) {
                m.put(fields[i].getName(), i);
                m.put("\0" + fields[i].getName().toLowerCase(), i);
            }
            index = m;
        }
        Integer i = index.get(name);
        if (i == null) i = index.get("\0" + name.toLowerCase());
        return i == null ? -1 : i;
    }

    @Override
    public String toString() { return Arrays.toString(fields); }
}
