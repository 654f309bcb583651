// Stand-in for the host platform's chart series base (kd.bos.form.chart.Series): written from the project's calls.
package kd.bos.form.chart;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A named series of a chart, with its display properties. */
public abstract class Series {
    private final String name;
    private final Map<String, Object> props = new LinkedHashMap<>();

    protected Series(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void setPropValue(String key, Object value) { props.put(key, value); }

    public Map<String, Object> getProps() { return props; }

    /** The values as a person reads them; categories are the x-axis labels, if any. */
    public abstract String describe(List<String> categories);

    static String plain(Number n) {
        return n instanceof BigDecimal ? ((BigDecimal) n).stripTrailingZeros().toPlainString() : String.valueOf(n);
    }
}
