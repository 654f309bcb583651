// Stand-in for the host platform's chart GaugeSeries (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GaugeSeries extends Series {
    private final List<ItemValue> data = new ArrayList<>();
    private Map<String, Object> detail;

    public GaugeSeries(String name) {
        super(name);
    }

    public void addData(ItemValue value) { data.add(value); }

    public List<ItemValue> getData() { return data; }

    public void setDetail(Map<String, Object> detail) { this.detail = detail; }

    public Map<String, Object> getDetail() { return detail; }

    @Override
    public String describe(List<String> categories) {
        return data.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }
}
