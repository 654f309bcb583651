// Stand-in for the host platform's QingData (kd.bos.entity.qing): written from the project's calls.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One page of analysis data: rows of values and the index of each field in a row. */
public class QingData {
    private Map<String, Integer> dataindex;
    private List<Object[]> rows = new ArrayList<>();

    public Map<String, Integer> getDataindex() { return dataindex; }

    public void setDataindex(Map<String, Integer> dataindex) { this.dataindex = dataindex; }

    public List<Object[]> getRows() { return rows; }

    public void setRows(List<Object[]> rows) { this.rows = rows; }
}
