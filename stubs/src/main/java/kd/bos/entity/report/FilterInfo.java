// Stand-in for the host platform's FilterInfo (kd.bos.entity.report): written from the project's calls.
package kd.bos.entity.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The filter panel values of a report query, one item per field name. */
public class FilterInfo implements Serializable {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private Object commFilter;

    public List<FilterItemInfo> getFilterItems() { return filterItems; }

    /** The item of that name, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    /** Adds the item, or replaces the value of the item of that name. */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item == null) {
            filterItems.add(new FilterItemInfo(propName, value));
        } else {
            item.setValue(value);
        }
    }

    public boolean containProp(String propName) { return getFilterItem(propName) != null; }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String propName) { return (Date) getValue(propName); }

    public BigDecimal getBigDecimal(String propName) {
        Object v = getValue(propName);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v.toString().isEmpty() ? null : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String propName) { return (DynamicObject) getValue(propName); }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }

    /** Common filters (a map of name to QFilter) that apply to the query. */
    public void setCommFilter(Object commFilter) { this.commFilter = commFilter; }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getCommFilter() { return (Map<String, Object>) commFilter; }

    @Override
    public String toString() { return filterItems.toString(); }
}
