// Stand-in for the host platform's ListSelectedRow (kd.bos.entity.datamodel): written from the project's calls.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private Object primaryKeyValue;
    private String name;
    private String number;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }

    public void setPrimaryKeyValue(Object v) { this.primaryKeyValue = v; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    @Override
    public String toString() { return "{pk=" + primaryKeyValue + ", name=" + name + ", number=" + number + "}"; }
}
