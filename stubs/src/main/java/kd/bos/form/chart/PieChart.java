// Stand-in for the host platform's PieChart (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

public class PieChart extends Chart {
    private XAlign titleXAlign;
    private YAlign titleYAlign;

    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        this.titleXAlign = x;
        this.titleYAlign = y;
    }
}
