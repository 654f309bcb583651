// Stand-in for the host platform's HistogramChart (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A bar chart with x and y axes. */
public class HistogramChart extends Chart {
    private Axis xAxis;
    private Axis yAxis;
    private final Map<Position, String> margins = new LinkedHashMap<>();

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(name, type);
        return yAxis;
    }

    public Axis getXAxis() { return xAxis; }

    public Axis getYAxis() { return yAxis; }

    public void setMargin(Position position, String value) { margins.put(position, value); }

    @Override
    public void clearData() {
        super.clearData();
        xAxis = null;
        yAxis = null;
    }

    @Override
    protected List<String> categories() {
        if (xAxis != null && xAxis.getType() == AxisType.category) {
            return xAxis.getCategorys();
        }
        return yAxis != null && yAxis.getType() == AxisType.category ? yAxis.getCategorys() : new ArrayList<>();
    }
}
