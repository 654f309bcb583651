// Stand-in for the host platform's report page view (behind IReportView): the stand-in host's own class.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.GaugeChart;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;

/**
 * A page: its model, show parameter, page cache and controls (made on first use, of the class the
 * scenario's "fields" give, else by key). Everything a person would see goes to the note listener
 * as one line; notifications and opened forms are also kept.
 */
public class HostView implements IReportView {
    private final FormShowParameter showParameter;
    private final IDataModel model;
    private final Map<String, String> controlTypes;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Set<String> hidden = new HashSet<>();
    private final Set<String> disabled = new HashSet<>();
    private final Consumer<String> notes;
    final List<String> notifications = new ArrayList<>();
    final List<FormShowParameter> forms = new ArrayList<>();
    ReportQueryParam queryParam;
    Supplier<ReportQueryParam> defaultQueryParam = ReportQueryParam::new;

    public HostView(FormShowParameter showParameter, IDataModel model, Map<String, String> controlTypes, Consumer<String> notes) {
        this.showParameter = showParameter;
        this.model = model;
        this.controlTypes = controlTypes;
        this.notes = notes;
    }

    @Override
    public String getPageId() { return showParameter.getPageId(); }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public FormShowParameter getFormShowParameter() { return showParameter; }

    @Override
    public ReportQueryParam getQueryParam() { return queryParam != null ? queryParam : defaultQueryParam.get(); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        Control c = newControl(controlTypes.getOrDefault(key, ""), key);
        c.setKey(key);
        c.setNoteListener(notes);
        return c;
    }

    private Control newControl(String type, String key) {
        switch (type) {
            case "Label": return new Label();
            case "Container": return new Container();
            case "DateEdit": return new DateEdit();
            case "MulComboEdit": case "ComboEdit": return new MulComboEdit();
            case "MulBasedataEdit": case "BasedataEdit": case "FieldEdit": return new MulBasedataEdit();
            case "Control": return new Control();
            default:
        }
        Object value = model.getValue(key);
        if (key.equals("reportlistap")) {
            return new ReportList();
        } else if (key.equals("reportfilterap")) {
            return new ReportFilter();
        } else if (key.contains("histogram")) {
            return new HistogramChart();
        } else if (key.contains("piechart")) {
            return new PieChart();
        } else if (key.contains("gauge")) {
            return new GaugeChart();
        } else if (key.contains("toolbar") || key.startsWith("btn")) {
            return new Control();
        } else if (key.contains("panel") || key.contains("advcon")) {
            return new Container();
        } else if (value instanceof java.util.Date || value == null && key.contains("date")) {
            return new DateEdit();
        } else if (value instanceof String) {
            return new MulComboEdit();
        }
        return new MulBasedataEdit();
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) { return pageCache.get(key); }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
                notes.accept("page cache " + key + " = " + HostRunner.text(value));
            }

            @Override
            public void remove(String key) { pageCache.remove(key); }
        };
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        change(hidden, !Boolean.TRUE.equals(visible), keys, "hidden: ", "shown: ");
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        change(disabled, !Boolean.TRUE.equals(enable), keys, "disabled: ", "enabled: ");
    }

    /** Notes the keys whose state changes (every control starts shown and enabled). */
    private void change(Set<String> set, boolean on, String[] keys, String onText, String offText) {
        List<String> changed = new ArrayList<>();
        for (String k : keys) {
            if (on ? set.add(k) : set.remove(k)) {
                changed.add(k);
            }
        }
        if (!changed.isEmpty()) {
            notes.accept((on ? onText : offText) + String.join(", ", changed));
        }
    }

    @Override
    public void showTipNotification(String message) { notify("tip: " + message); }

    /**
     * The delay argument is ignored here, so this gives the same note as the one-argument form,
     * whereas the platform uses it for how long the tip stays shown.
     */
    @Override
    public void showTipNotification(String message, int delay) { notify("tip: " + message); }

    @Override
    public void showErrorNotification(String message) { notify("error: " + message); }

    void notify(String text) {
        notifications.add(text);
        notes.accept(text);
    }

    /**
     * The form is only recorded in forms and written to the note listener, whereas the platform
     * opens it in the client.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        forms.add(parameter);
        notes.accept("form opened: " + HostRunner.describeForm(parameter));
    }

    /**
     * The empty body here neither refreshes nor notes anything, whereas the platform pushes the
     * named control's current value to the client.
     */
    @Override
    public void updateView(String key) {
    }
}
