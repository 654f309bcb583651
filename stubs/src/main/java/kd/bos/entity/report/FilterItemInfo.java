// Stand-in for the host platform's FilterItemInfo (kd.bos.entity.report): written from the project's calls.
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterItemInfo implements Serializable {
    private String propName;
    private Object value;

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() { return propName; }

    public void setPropName(String propName) { this.propName = propName; }

    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }

    @Override
    public String toString() { return propName + "=" + value; }
}
