// Stand-in for the host platform's chart base (kd.bos.form.chart.Chart): written from the project's calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A chart control: its series, and what refresh() shows (one line per series). */
public abstract class Chart extends Control {
    protected final List<Series> series = new ArrayList<>();
    private final Map<String, Object> legendProps = new LinkedHashMap<>();
    private final Map<String, Object> tooltips = new LinkedHashMap<>();
    private boolean showLegend = true;
    private boolean showTooltip = true;
    private boolean legendVertical;
    private boolean merge;

    public List<Series> getSeries() { return series; }

    public void clearData() { series.clear(); }

    /** Shows the chart: the host prints each series with its values. */
    public void refresh() {
        List<String> categories = categories();
        note("chart " + getKey() + ":" + (series.isEmpty() ? " (no series)" : ""));
        for (Series s : series) {
            note("  series " + s.getName() + ": " + s.describe(categories));
        }
    }

    /** The x-axis category labels, if the chart has any. */
    protected List<String> categories() { return new ArrayList<>(); }

    public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }

    public void setShowTooltip(boolean showTooltip) { this.showTooltip = showTooltip; }

    public void setLegendVertical(boolean legendVertical) { this.legendVertical = legendVertical; }

    public void setLegendPropValue(String key, Object value) { legendProps.put(key, value); }

    public void addTooltip(String key, Object value) { tooltips.put(key, value); }

    public void setMerge(boolean merge) { this.merge = merge; }
}
