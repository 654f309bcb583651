// Stand-in for the host platform's chart Axis (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private Integer max;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public AxisType getType() { return type; }

    public List<String> getCategorys() { return categorys; }

    public void setCategorys(List<String> categorys) { this.categorys = categorys; }

    public Integer getMax() { return max; }

    public void setMax(int max) { this.max = max; }

    public void setPropValue(String key, Object value) { props.put(key, value); }

    public Map<String, Object> getProps() { return props; }
}
