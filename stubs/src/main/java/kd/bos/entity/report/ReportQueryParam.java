// Stand-in for the host platform's ReportQueryParam (kd.bos.entity.report): written from the project's calls.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** What a report query gets: the filter panel values and free custom parameters. */
public class ReportQueryParam implements Serializable {
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() { return filter; }

    public void setFilter(FilterInfo filter) { this.filter = filter; }

    public Map<String, Object> getCustomParam() { return customParam; }

    public void setCustomParam(Map<String, Object> customParam) { this.customParam = customParam; }
}
