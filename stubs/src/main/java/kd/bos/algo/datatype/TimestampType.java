// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo.datatype;

public class TimestampType extends kd.bos.algo.DataType {
}
