// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

/** Column types; the constants are instances of the kd.bos.algo.datatype classes. */
public abstract class DataType {
    public static final DataType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType TimestampType = new kd.bos.algo.datatype.TimestampType();
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();

    protected DataType() {
    }

    public String getName() { return getClass().getSimpleName(); }

    @Override
    public String toString() { return getName(); }
}
