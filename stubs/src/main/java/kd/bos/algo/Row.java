// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row; getters convert leniently (number to String, numeric String to Long, ...). */
public interface Row {
    Object get(String field);
    Object get(int index);
    BigDecimal getBigDecimal(String field);
    BigDecimal getBigDecimal(int index);
    Date getDate(String field);
    Double getDouble(String field);
    Long getLong(String field);
    Long getLong(int index);
    String getString(String field);
    String getString(int index);
    int size();
}
