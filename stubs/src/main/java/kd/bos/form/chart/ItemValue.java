// Stand-in for the host platform's chart ItemValue (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

/** One named value of a pie or gauge series. */
public class ItemValue {
    private final String name;
    private final Number value;
    private final String color;

    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() { return name; }

    public Number getValue() { return value; }

    public String getColor() { return color; }

    @Override
    public String toString() { return (name == null || name.isEmpty() ? "" : name + ": ") + Series.plain(value); }
}
