// Stand-in for the host platform's chart PieSeries (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds pie values, radius and center; describe joins the values, ignoring categories.
 */
public class PieSeries extends Series {
    private ItemValue[] data = new ItemValue[0];
    private String[] radius;
    private String[] center;

    public PieSeries(String name) {
        super(name);
    }

    public ItemValue[] getData() { return data; }

    public void setData(ItemValue[] data) { this.data = data; }

    public void setRadius(String inner, String outer) { this.radius = new String[]{inner, outer}; }

    public void setCenter(String x, String y) { this.center = new String[]{x, y}; }

    @Override
    public String describe(List<String> categories) {
        return Arrays.stream(data).map(String::valueOf).collect(Collectors.joining(", "));
    }
}
