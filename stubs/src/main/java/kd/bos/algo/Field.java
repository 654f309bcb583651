// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

/** A column: name and alias are both the column name. */
public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() { return name; }

    public String getAlias() { return name; }

    public DataType getDataType() { return dataType; }

    @Override
    public String toString() { return name + ":" + dataType; }
}
