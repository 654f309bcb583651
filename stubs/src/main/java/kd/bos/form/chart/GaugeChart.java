// Stand-in for the host platform's GaugeChart (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

public class GaugeChart extends Chart {
    private Object boundData;

    public GaugeSeries createSeries(String name) {
        GaugeSeries s = new GaugeSeries(name);
        series.add(s);
        return s;
    }

    /** Data bound to the chart besides its series (the project binds none). */
    public void bindData(Object data) { this.boundData = data; }
}
