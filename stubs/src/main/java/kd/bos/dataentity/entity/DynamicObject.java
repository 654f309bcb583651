// Stand-in for the host platform's DynamicObject (kd.bos.dataentity.entity): written from the project's calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.JsonValues;

/**
 * A bag of named values. A reference field holds the referenced DynamicObject; an entry holds a
 * DynamicObjectCollection. get("a.b") walks through references; getLong on a reference gives its id.
 * get(int)/getDynamicObject(int) index the values in the order they were set.
 */
public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type != null) {
            return type;
        }
        DynamicObjectType t = new DynamicObjectType("");
        for (String k : values.keySet()) {
            t.addProperty(new DynamicProperty(k));
        }
        return t;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    /** The value map itself, in insertion order (used by the stand-in host and store). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head != null && !(head instanceof DynamicObjectCollection) && "id".equalsIgnoreCase(rest)) {
                return head; // a reference written as a bare id
            }
            return null;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Object get(int index) {
        ArrayList<Object> list = new ArrayList<>(values.values());
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return JsonValues.formatDate((Date) v);
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        Long l = JsonValues.toLong(get(name));
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = JsonValues.toBigDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        return JsonValues.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return JsonValues.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        Object v = get(index);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        // Unlike the platform, where an entry field's collection is held by its object, this stub
        // returns a new empty collection that is never stored when the name holds no collection,
        // so rows added to it are lost.
        return new DynamicObjectCollection();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
