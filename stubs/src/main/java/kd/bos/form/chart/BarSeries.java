// Stand-in for the host platform's chart BarSeries (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class BarSeries extends Series {
    private Number[] data = new Number[0];
    private Label label;
    private ChartType type = ChartType.bar;
    private String color;
    private String barWidth;
    private int animationDuration;

    public BarSeries(String name) {
        super(name);
    }

    public Number[] getData() { return data; }

    public void setData(Number[] data) { this.data = data; }

    public void setLabel(Label label) { this.label = label; }

    public Label getLabel() { return label; }

    public void setType(ChartType type) { this.type = type; }

    public ChartType getType() { return type; }

    public void setColor(String color) { this.color = color; }

    public String getColor() { return color; }

    public void setBarWidth(String barWidth) { this.barWidth = barWidth; }

    public void setAnimationDuration(int animationDuration) { this.animationDuration = animationDuration; }

    @Override
    public String describe(List<String> categories) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            parts.add((i < categories.size() ? categories.get(i) + ": " : "") + plain(data[i]));
        }
        return String.join(", ", parts);
    }
}
