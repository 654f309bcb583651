// Stand-in for the host platform itself: reads a scenario, drives the report's plugins and prints what a person would see.
package kd.bos.host;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Values;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;

/**
 * The stand-in host. {@code main(scenarioFile)} prints what a person would see; {@link #run(Path)}
 * returns it with the rows, notifications and opened forms, for tests. A scenario (JSON) holds
 * context, formPlugin(s), dataPlugin, qingPlugin, fields, columns, data, model and steps: see the
 * README.
 */
public class HostRunner {
    /** What a run showed. */
    public static final class Result {
        /** Everything printed: one header line per step, then what the step showed. */
        public String text;
        /** Rows of the last query (after processRowData), each field in result order. */
        public List<Map<String, Object>> rows = new ArrayList<>();
        /** Columns of the last query. */
        public List<AbstractReportColumn> columns = new ArrayList<>();
        /** Notifications shown, in order, as "tip: ...", "error: ..." or "success: ...". */
        public List<String> notifications;
        /** Forms opened (including F7 lists), in order. */
        public List<FormShowParameter> forms;
        /** The filter panel's values at the end. */
        public Map<String, Object> model;
        /** Rows of the last analysis (qing) step, each field in the plugin's index order. */
        public List<Map<String, Object>> qingRows = new ArrayList<>();
        /** Unexpected exceptions thrown by a step (a KDBizException is shown as an error instead). */
        public List<Throwable> exceptions = new ArrayList<>();
        /** What the pages run by "opened" steps showed, in order (their exceptions are also in exceptions). */
        public List<Result> opened = new ArrayList<>();
    }

    private final JSONObject scenario;
    private final StringBuilder out = new StringBuilder();
    private final Result result = new Result();
    private final Map<String, String> fieldEntities = new HashMap<>();
    private final Map<String, String> columnEntities = new HashMap<>();
    private final Map<String, String> columnTypes = new HashMap<>();
    private final Map<String, String> controlTypes = new HashMap<>();
    private final List<AbstractReportFormPlugin> plugins = new ArrayList<>();
    private HostModel model;
    private HostView view;
    private int queries;
    private boolean querying;
    /** Custom params handed over by the page that opened this one (null for the scenario's own page). */
    private Map<String, Object> handedOver;

    private HostRunner(JSONObject scenario) {
        this.scenario = scenario;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: HostRunner <scenario.json>");
            System.exit(2);
        }
        Result r = run(Path.of(args[0]));
        System.out.print(r.text);
        System.exit(r.exceptions.isEmpty() ? 0 : 1);
    }

    /** Runs the scenario file (data files named in it are found next to it). */
    public static Result run(Path scenario) throws IOException {
        String json = new String(Files.readAllBytes(scenario), StandardCharsets.UTF_8);
        return run(json, scenario.toAbsolutePath().getParent());
    }

    /** Runs a scenario given as JSON text; data files named in it are resolved against baseDir. */
    public static Result run(String json, Path baseDir) {
        HostRunner r = new HostRunner(JSON.parseObject(json, Feature.OrderedField));
        r.start(baseDir);
        r.steps();
        return r.finish();
    }

    private Result finish() {
        result.text = out.toString();
        result.notifications = view.notifications;
        result.forms = view.forms;
        result.model = new LinkedHashMap<>(model.getValues());
        return result;
    }

    // ---------------------------------------------------------------- setting up the page

    private void start(Path baseDir) {
        JSONObject ctx = obj(scenario.get("context"));
        if (handedOver == null) {
            RequestContext.set(ctx.getLongValue("userId"), ctx.getLongValue("orgId"), ctx.getString("userName"));
            EntityStore.reset(scenario.get("data"), baseDir);
            ReportCacheManager.getInstance().clear();
            AppCache.clearAll();
        }
        String formId = ctx.getString("formId");

        ReportShowParameter sp = new ReportShowParameter();
        sp.setFormId(formId);
        sp.setAppId(ctx.getString("appId"));
        sp.setParentFormId(ctx.getString("parentFormId"));
        sp.setParentPageId(ctx.getString("parentPageId"));
        sp.setPageId(ctx.getString("pageId") != null ? ctx.getString("pageId") : formId + "-page");
        if (handedOver != null) {
            sp.setCustomParams(handedOver);
        } else {
            obj(ctx.get("customParams")).forEach((k, v) -> sp.setCustomParam(k, JsonValues.toJava(v))); // dates, ids, lists as a form passes them
        }

        model = new HostModel(formId, fieldEntities);
        readFields(obj(scenario.get("fields")));
        view = new HostView(sp, model, controlTypes, this::note);
        view.defaultQueryParam = this::queryParam;
        model.beginInit();
        obj(scenario.get("model")).forEach((k, v) -> model.setValue(k, JsonValues.toJava(v)));
        model.endInit();
        model.setNoteListener((k, v) -> note(k + " = " + text(v)));
        model.setChangeListener(this::propertyChanged);

        ((ReportFilter) view.getControl("reportfilterap")).setSearchAction(this::query);
        ReportList list = view.getControl("reportlistap");
        list.setColumns(columns(scenario.get("columns")));
        Object fp = scenario.get("formPlugin");
        for (Object cls : fp instanceof JSONArray ? (JSONArray) fp : fp == null ? new JSONArray() : List.of(fp)) {
            AbstractReportFormPlugin p = (AbstractReportFormPlugin) create((String) cls);
            p.setView(view);
            plugins.add(p);
        }
        out.append("page ").append(sp.getPageId()).append(" of form ").append(formId).append('\n');
        if (!model.getValues().isEmpty()) {
            note("model: " + model.getValues().entrySet().stream().map(e -> e.getKey() + " = " + text(e.getValue()))
                    .collect(Collectors.joining(", ")));
        }
    }

    /**
     * "fields": field -> entity number (a base-data field), or an object with "entity", "control"
     * (the control class, e.g. "Label"), "caption", "items" (drop-down value -> name) and "type"
     * ("integer": numbers are held as Integer).
     */
    private void readFields(JSONObject fields) {
        fields.forEach((key, spec) -> {
            JSONObject f = spec instanceof String ? new JSONObject().fluentPut("entity", spec) : obj(spec);
            if (f.getString("entity") != null) {
                fieldEntities.put(key, f.getString("entity"));
            }
            if (f.getString("control") != null) {
                controlTypes.put(key, f.getString("control"));
            }
            if ("integer".equals(f.getString("type"))) {
                model.addIntegerField(key);
            }
            if (f.get("items") != null || f.get("caption") != null) {
                MulComboProp p = new MulComboProp(key);
                if (f.get("caption") != null) {
                    p.setDisplayName(new LocaleString(f.getString("caption")));
                }
                obj(f.get("items")).forEach((v, n) -> p.getComboItems().add(new ValueMapItem(v, new LocaleString(String.valueOf(n)))));
                model.addProperty(p);
            }
        });
    }

    /** "columns": the report list's designed columns: keys, or {key, caption, hide, type, entity, children}. */
    private List<AbstractReportColumn> columns(Object spec) {
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (Object o : spec instanceof JSONArray ? (JSONArray) spec : new JSONArray()) {
            JSONObject c = o instanceof String ? new JSONObject().fluentPut("key", o) : obj(o);
            AbstractReportColumn col;
            if (c.get("children") != null) {
                ReportColumnGroup g = new ReportColumnGroup();
                g.getChildren().addAll(columns(c.get("children")));
                col = g;
            } else {
                ReportColumn rc = new ReportColumn();
                if (c.getString("type") != null) {
                    rc.setFieldType(c.getString("type"));
                    columnTypes.put(c.getString("key"), c.getString("type"));
                }
                rc.setHyperlink(c.getBooleanValue("hyperlink"));
                col = rc;
            }
            col.setFieldKey(c.getString("key"));
            col.setCaption(new LocaleString(c.getString("caption") != null ? c.getString("caption") : c.getString("key")));
            col.setHide(c.getBooleanValue("hide"));
            if (c.getString("entity") != null) {
                columnEntities.put(c.getString("key"), c.getString("entity"));
            }
            cols.add(col);
        }
        return cols;
    }

    // ---------------------------------------------------------------- steps

    private void steps() {
        JSONArray steps = scenario.getJSONArray("steps");
        int n = 0;
        for (Object s : steps == null ? new JSONArray() : steps) {
            JSONObject step = s instanceof String ? new JSONObject().fluentPut((String) s, true) : obj(s);
            out.append("== ").append(++n).append(' ').append(JSON.toJSONString(step)).append('\n');
            try {
                for (Map.Entry<String, Object> e : step.entrySet()) {
                    step(e.getKey(), e.getValue());
                }
            } catch (Throwable t) {
                failed(t);
            }
        }
    }

    private void step(String kind, Object arg) {
        JSONObject a = arg instanceof JSONObject ? (JSONObject) arg : new JSONObject();
        switch (kind) {
            case "open":
                open();
                break;
            case "set":
                if (a.containsKey("field")) {
                    model.setValue(a.getString("field"), JsonValues.toJava(a.get("value")));
                } else {
                    a.forEach((k, v) -> model.setValue(k, JsonValues.toJava(v)));
                }
                break;
            case "query":
                query();
                break;
            case "click":
                if (arg instanceof String || a.containsKey("item")) {
                    String item = arg instanceof String ? (String) arg : a.getString("item");
                    String toolbar = a.getString("toolbar") != null ? a.getString("toolbar") : "toolbarap";
                    ItemClickEvent e = new ItemClickEvent(view.getControl(toolbar), item, item);
                    listeners(p -> p.getItemClickKeys().contains(toolbar), toolbar).forEach(p -> p.itemClick(e));
                } else {
                    String key = a.getString("control");
                    EventObject e = new EventObject(view.getControl(key));
                    listeners(p -> p.getClickKeys().contains(key), key).forEach(p -> p.click(e));
                }
                break;
            case "hyperlink":
                ReportList list = view.getControl("reportlistap");
                list.fireHyperLinkClick(a.getString("field"), a.getIntValue("row"));
                break;
            case "operation":
                String key = arg instanceof String ? (String) arg : a.getString("key");
                AbstractOperate op = new AbstractOperate() { };
                op.setOperateKey(key);
                OperationResult res = new OperationResult(!Boolean.FALSE.equals(a.getBoolean("success")));
                each(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key, res)));
                break;
            case "f7":
                f7(arg instanceof String ? (String) arg : a.getString("field"), a.getString("entity"));
                break;
            case "closed":
                Object data = returnData(a.get("returnData"));
                each(p -> p.closedCallBack(new ClosedCallBackEvent(view, a.getString("actionId"), data)));
                break;
            case "qing":
                qing(a);
                break;
            case "opened":
                opened(a);
                break;
            case "call":
                call(a);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + kind);
        }
    }

    private void open() {
        each(p -> p.registerListener(new EventObject(view)));
        each(AbstractReportFormPlugin::initialize);
        TreeReportListEvent tree = new TreeReportListEvent(view);
        each(p -> p.setTreeReportList(tree));
        if (tree.isTreeReportList()) {
            note("tree list, expanded by " + tree.getTreeExpandColId());
        }
        each(p -> p.afterCreateNewData(new EventObject(model)));
        each(p -> p.beforeBindData(new EventObject(view)));
        each(p -> p.afterBindData(new EventObject(view)));
        ReportQueryParam param = queryParam();
        each(p -> p.initDefaultQueryParam(param));
    }

    private void propertyChanged(kd.bos.dataentity.metadata.IDataEntityProperty prop, ChangeData change) {
        each(p -> p.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{change})));
    }

    /**
     * A query parameter from the panel: one filter item per model value (a multi-select value as the
     * collection of the selected objects, as the report filter holds it). Its custom params are the
     * plugins' own: the page's custom params stay on the show parameter.
     */
    private ReportQueryParam queryParam() {
        ReportQueryParam param = new ReportQueryParam();
        model.getValues().forEach((k, v) -> {
            if (v instanceof MulBasedataDynamicObjectCollection) {
                DynamicObjectCollection objs = new DynamicObjectCollection();
                ((DynamicObjectCollection) v).forEach(r -> objs.add(r.getDynamicObject("fbasedataid")));
                v = objs;
            }
            param.getFilter().addFilterItem(k, v);
        });
        return param;
    }

    /** The search button: verifyQuery, beforeQuery, the data plugin, columns, rows, afterQuery. */
    private void query() {
        if (querying) {
            note("(search during a query ignored)");
            return;
        }
        querying = true;
        try {
            ReportQueryParam param = queryParam();
            // every query starts from the designed columns; the form plugins edit them for this query
            ((ReportList) view.getControl("reportlistap")).setColumns(columns(scenario.get("columns")));
            for (AbstractReportFormPlugin p : plugins) {
                if (!p.verifyQuery(param)) {
                    note("(query stopped by verifyQuery)");
                    return;
                }
            }
            each(p -> p.beforeQuery(param));
            String cls = scenario.getString("dataPlugin");
            AbstractReportListDataPlugin dp = (AbstractReportListDataPlugin) create(cls);
            dp.setQueryParam(param);
            DataSet ds = dp.query(param, null);
            ReportList list = view.getControl("reportlistap");
            List<AbstractReportColumn> cols = dp.getColumns(new ArrayList<>(list.getColumns()));
            if ((cols == null || cols.isEmpty()) && ds != null) {
                cols = new ArrayList<>();
                for (String f : ds.getRowMeta().getFieldNames()) {
                    ReportColumn c = new ReportColumn();
                    c.setFieldKey(f);
                    c.setCaption(new LocaleString(f));
                    cols.add(c);
                }
            }
            List<AbstractReportColumn> columns = cols == null ? new ArrayList<>() : cols;
            each(p -> p.afterCreateColumn(new CreateColumnEvent(list, columns, param)));
            DynamicObjectCollection rows = rows(ds);
            each(p -> p.processRowData("id", rows, param));
            list.setRows(rows);
            String resultId = view.getPageId() + "#" + ++queries;
            if (ds != null) {
                kd.bos.algo.impl.MemAlgo.putCache(resultId, ds);
            }
            ReportCacheManager.getInstance().getCache().putReportTaskResult(view.getPageId(), "reportlistap",
                    new ReportTaskResult(resultId, rows.size()));
            view.queryParam = param;
            each(p -> p.afterQuery(param));
            printColumns(columns);
            result.columns = columns;
            result.rows = new ArrayList<>();
            for (DynamicObject r : rows) {
                result.rows.add(new LinkedHashMap<>(r.getValues()));
            }
            table(result.rows);
        } catch (Throwable t) {
            failed(t);
        } finally {
            querying = false;
        }
    }

    /**
     * The DataSet's rows as the list holds them; ids of base-data columns become the entity's rows,
     * values of columns declared as text become text.
     */
    private DynamicObjectCollection rows(DataSet ds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (ds == null) {
            return rows;
        }
        RowMeta meta = ds.getRowMeta();
        String[] names = meta.getFieldNames();
        for (Row r : ds) {
            DynamicObject d = new DynamicObject();
            for (int i = 0; i < names.length; i++) {
                Object v = r.get(i);
                String entity = columnEntities.get(names[i]);
                if ("text".equals(columnTypes.get(names[i])) && v != null) {
                    v = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
                }
                d.set(names[i], entity != null && v != null ? HostModel.lookup(entity, v) : v);
            }
            rows.add(d);
        }
        return rows;
    }

    private void f7(String field, String entity) {
        BasedataEdit edit = view.getControl(field);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entity != null ? entity : fieldEntities.get(field),
                true, 0, true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, lsp);
        edit.fireBeforeF7Select(e);
        if (e.isCancel()) {
            note("F7 of " + field + " cancelled");
        } else {
            view.showForm(e.getFormShowParameter());
        }
    }

    /** Selected rows ([{pk, name, number}]) become a ListSelectedRowCollection, other values as JSON values. */
    private static Object returnData(Object json) {
        if (json instanceof JSONArray && !((JSONArray) json).isEmpty()
                && ((JSONArray) json).stream().allMatch(o -> o instanceof JSONObject && ((JSONObject) o).containsKey("pk"))) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object o : (JSONArray) json) {
                JSONObject j = (JSONObject) o;
                ListSelectedRow row = new ListSelectedRow(JsonValues.toJava(j.get("pk")));
                row.setName(j.getString("name"));
                row.setNumber(j.getString("number"));
                rows.add(row);
            }
            return rows;
        }
        return JsonValues.toJava(json);
    }

    /**
     * An analysis page opened from the report (the last opened form, or the one of "formId"): its
     * form plugin ("formPlugin") initializes, then the data plugin ("plugin", else the scenario's
     * qingPlugin) gives getData(pageId, start, limit) over the report's cached result.
     */
    private void qing(JSONObject a) {
        FormShowParameter opened = new FormShowParameter();
        for (FormShowParameter f : view.forms) {
            if (a.getString("formId") == null || a.getString("formId").equals(f.getFormId())) {
                opened = f;
            }
        }
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(opened.getFormId());
        sp.setCustomParams(opened.getCustomParams());
        sp.setPageId(view.getPageId() + "-qing");
        sp.setParentPageId(view.getPageId());
        HostView qview = new HostView(sp, new HostModel(sp.getFormId(), new HashMap<>()), new HashMap<>(), this::note);
        if (a.getString("formPlugin") != null) {
            AbstractListPlugin lp = (AbstractListPlugin) create(a.getString("formPlugin"));
            lp.setView(qview);
            lp.registerListener(new EventObject(qview));
            lp.initialize();
        }
        AbstractQingAnlsDataPlugin dp = (AbstractQingAnlsDataPlugin) create(
                a.getString("plugin") != null ? a.getString("plugin") : scenario.getString("qingPlugin"));
        dp.setView(qview);
        QingData data = dp.getData(sp.getPageId(), a.containsKey("start") ? a.getIntValue("start") : 1,
                a.containsKey("limit") ? a.getIntValue("limit") : 1000);
        Map<Integer, String> names = new TreeMap<>();
        if (data.getDataindex() != null) {
            data.getDataindex().forEach((k, i) -> names.put(i, k));
        }
        result.qingRows = new ArrayList<>();
        for (Object[] r : data.getRows()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < r.length; i++) {
                m.put(names.getOrDefault(i, "#" + i), r[i]);
            }
            result.qingRows.add(m);
        }
        note("analysis data:");
        table(result.qingRows);
    }

    /**
     * The last opened form (or the last of "formId") as a page of its own, over the same data: the
     * step gives its formPlugin, dataPlugin, fields, columns, model and steps; its custom params
     * pass through JSON as a host hands them over (lists arrive as JSONArray, base data as objects).
     */
    private void opened(JSONObject a) {
        FormShowParameter opened = null;
        for (FormShowParameter f : view.forms) {
            if (a.getString("formId") == null || a.getString("formId").equals(f.getFormId())) {
                opened = f;
            }
        }
        if (opened == null) {
            throw new IllegalArgumentException("no form opened" + (a.getString("formId") == null ? "" : " of " + a.getString("formId")));
        }
        JSONObject ctx = new JSONObject(new LinkedHashMap<>(obj(scenario.get("context"))));
        ctx.put("formId", opened.getFormId());
        ctx.put("appId", opened.getAppId() != null ? opened.getAppId() : ctx.getString("appId"));
        ctx.put("parentFormId", view.getFormShowParameter().getFormId());
        ctx.put("parentPageId", view.getPageId());
        ctx.put("pageId", opened.getPageId());
        JSONObject child = new JSONObject(new LinkedHashMap<>(a));
        child.put("context", ctx);
        HostRunner r = new HostRunner(child);
        r.handedOver = JSON.parseObject(JSON.toJSONString(opened.getCustomParams(),
                (ValueFilter) (o, k, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getValues() : v), Feature.OrderedField);
        r.start(null);
        r.steps();
        result.opened.add(r.finish());
        result.exceptions.addAll(r.result.exceptions);
        r.out.toString().lines().forEach(line -> note("| " + line));
    }

    /** An argument that does not convert to the parameter's type. */
    private static final Object NO = new Object();

    /**
     * A public static call {class, method, args}: the first method of that name (by signature text)
     * whose parameters the args convert to; the result is printed, then the host's own objects that it changed.
     */
    private void call(JSONObject a) {
        JSONArray args = a.getJSONArray("args") == null ? new JSONArray() : a.getJSONArray("args");
        List<Method> methods;
        try {
            methods = Arrays.stream(Class.forName(a.getString("class")).getMethods())
                    .filter(m -> m.getName().equals(a.getString("method")) && Modifier.isStatic(m.getModifiers())
                            && m.getParameterCount() >= args.size())
                    .sorted(Comparator.comparing(Method::getParameterCount).thenComparing(Method::toString)).collect(Collectors.toList());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + a.getString("class"), e);
        }
        for (Method m : methods) {
            List<Object> handed = new ArrayList<>();
            Object[] values = new Object[m.getParameterCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(i < args.size() ? args.get(i) : null, m.getParameterTypes()[i],
                        m.getGenericParameterTypes()[i], i >= args.size(), handed);
            }
            if (Arrays.asList(values).contains(NO)) {
                continue;
            }
            List<String> before = handed.stream().map(HostRunner::shown).collect(Collectors.toList());
            Object r;
            try {
                r = m.invoke(null, values);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new Checked(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
            if (m.getReturnType() == void.class) {
                note("returned nothing");
            } else if (r instanceof DataSet) {
                note("returned:");
                table(rows((DataSet) r).stream().map(o -> new LinkedHashMap<>(o.getValues())).collect(Collectors.toList()));
            } else {
                boolean bean = r != null && Arrays.stream(r.getClass().getMethods())
                        .anyMatch(x -> x.getName().equals("toString") && x.getDeclaringClass() == Object.class);
                note("returned " + (bean ? JSON.toJSONString(r) : text(r)));
            }
            for (int i = 0; i < handed.size(); i++) {
                if (!shown(handed.get(i)).equals(before.get(i))) {
                    note(shown(handed.get(i)));
                }
            }
            return;
        }
        throw new IllegalArgumentException("no public static " + a.getString("method") + " of " + a.getString("class") + " takes " + args);
    }

    /** A query param's filter items or a report list's columns, as printed when a call changed them. */
    private static String shown(Object own) {
        if (own instanceof ReportQueryParam) {
            return "query param now: " + ((ReportQueryParam) own).getFilter().getFilterItems().stream()
                    .map(f -> f.getPropName() + " = " + text(f.getValue())).collect(Collectors.joining(", "));
        }
        return own instanceof ReportList ? "columns now: " + describe(((ReportList) own).getColumns()) : "";
    }

    /**
     * A JSON argument as the parameter's type (JsonValues, then numbers, sets, arrays; a DataSet from
     * rows, a QFilter from its text, a map of JSON values), or NO. Null or absent: the host's own query
     * param (from the panel), report list or view; else null, when present.
     */
    private Object convert(Object json, Class<?> type, java.lang.reflect.Type generic, boolean absent, List<Object> handed) {
        if (json == null) {
            Object own = type == ReportQueryParam.class ? queryParam() : type == ReportList.class ? view.getControl("reportlistap")
                    : type.isInstance(view) ? view : null;
            if (own != null) {
                handed.add(own);
                return own;
            }
            return absent || type.isPrimitive() ? NO : null;
        }
        if (type == DataSet.class) {
            return json instanceof JSONArray ? dataSet((JSONArray) json) : NO;
        } else if (type == QFilter.class || type == String.class) {
            return !(json instanceof String) ? NO : type == QFilter.class ? QFilter.of((String) json) : json;
        } else if (Map.class.isAssignableFrom(type) && json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) json).forEach((k, v) -> map.put(k, JsonValues.toJava(v)));
            return map;
        }
        Object v = JsonValues.toJava(json);
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (v instanceof Number && Number.class.isAssignableFrom(boxed)) {
            BigDecimal d = JsonValues.toBigDecimal(v);
            v = boxed == Integer.class ? (Object) d.intValue() : boxed == Long.class ? (Object) d.longValue() : boxed == BigDecimal.class ? d : v;
        } else if (v instanceof List && Set.class.isAssignableFrom(type)) {
            v = new LinkedHashSet<>((List<?>) v);
        } else if (v instanceof List && type.isArray() && !type.getComponentType().isPrimitive()) {
            try {
                v = ((List<?>) v).toArray((Object[]) Array.newInstance(type.getComponentType(), 0));
            } catch (ArrayStoreException e) {
                return NO;
            }
        }
        java.lang.reflect.Type[] of = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments() : null;
        if (of != null && of.length == 1 && of[0] instanceof Class && v instanceof Collection
                && !((Collection<?>) v).stream().allMatch(((Class<?>) of[0])::isInstance)) {
            return NO;
        }
        return boxed.isInstance(v) ? v : NO;
    }

    /** An in-memory DataSet of JSON row objects: a column per key, typed by its values. */
    private static DataSet dataSet(JSONArray json) {
        List<String> names = new ArrayList<>();
        json.forEach(o -> obj(o).keySet().stream().filter(k -> !names.contains(k)).forEach(names::add));
        DataType[] types = new DataType[names.size()];
        List<Object[]> rows = new ArrayList<>();
        for (Object o : json) {
            Object[] r = names.stream().map(k -> JsonValues.toJava(obj(o).get(k))).toArray();
            for (int i = 0; i < r.length; i++) {
                types[i] = r[i] == null ? types[i] : Values.unify(types[i], Values.typeOf(r[i]));
            }
            rows.add(r);
        }
        for (int i = 0; i < types.length; i++) {
            types[i] = types[i] == null ? DataType.StringType : types[i];
        }
        return Algo.create("call").createDataSet(rows, new RowMeta(names.toArray(new String[0]), types));
    }

    // ---------------------------------------------------------------- helpers

    /** A checked exception of a plugin hook, on its way to {@link #failed}. */
    private static final class Checked extends RuntimeException {
        Checked(Throwable cause) {
            super(cause);
        }
    }

    private interface PluginCall {
        void call(AbstractReportFormPlugin p) throws Throwable;
    }

    /** The plugins that listen to the control (they registered its key), noting when none does. */
    private List<AbstractReportFormPlugin> listeners(java.util.function.Predicate<AbstractReportFormPlugin> test, String key) {
        List<AbstractReportFormPlugin> l = plugins.stream().filter(test).collect(Collectors.toList());
        if (l.isEmpty()) {
            note("(no plugin listens to " + key + ")");
        }
        return l;
    }

    /** Calls every form plugin in turn. */
    private void each(PluginCall call) {
        for (AbstractReportFormPlugin p : new ArrayList<>(plugins)) {
            try {
                call.call(p);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new Checked(t);
            }
        }
    }

    private static Object create(String cls) {
        if (cls == null) {
            throw new IllegalArgumentException("the scenario names no plugin class for this step");
        }
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create plugin " + cls + ": " + e, e);
        }
    }

    /** A business error shows as an error message; anything else is kept as an exception of the run. */
    private void failed(Throwable t) {
        if (t instanceof Checked) {
            t = t.getCause();
        }
        if (t instanceof KDBizException) {
            view.notify("error: " + t.getMessage());
            return;
        }
        result.exceptions.add(t);
        StackTraceElement at = null;
        for (StackTraceElement el : t.getStackTrace()) {
            if (at == null || el.getClassName().startsWith("kd.tmc.")) {
                at = el;
                if (el.getClassName().startsWith("kd.tmc.")) {
                    break;
                }
            }
        }
        note("exception: " + t + (at == null ? "" : " at " + at));
        t.printStackTrace();
    }

    private void note(String line) {
        out.append("  ").append(line).append('\n');
    }

    private static JSONObject obj(Object o) {
        return o instanceof JSONObject ? (JSONObject) o : new JSONObject(new LinkedHashMap<>());
    }

    private void printColumns(List<AbstractReportColumn> cols) {
        note("columns: " + describe(cols));
    }

    private static String describe(List<AbstractReportColumn> cols) {
        return cols.stream().map(c -> c.getFieldKey() + " \"" + c.getCaption() + "\"" + (c.isHide() ? " hidden" : "")
                + (c instanceof ReportColumnGroup ? " [" + describe(((ReportColumnGroup) c).getChildren()) + "]" : ""))
                .collect(Collectors.joining(", "));
    }

    /** The rows as a table: every field, in order, as a header. */
    private void table(List<Map<String, Object>> rows) {
        note("rows: " + rows.size());
        if (rows.isEmpty()) {
            return;
        }
        List<String> keys = new ArrayList<>();
        rows.forEach(r -> r.keySet().stream().filter(k -> !keys.contains(k)).forEach(keys::add));
        List<List<String>> cells = new ArrayList<>();
        cells.add(keys);
        rows.forEach(r -> cells.add(keys.stream().map(k -> r.get(k) == null ? "" : text(r.get(k))).collect(Collectors.toList())));
        int[] w = new int[keys.size()];
        cells.forEach(line -> {
            for (int i = 0; i < w.length; i++) {
                w[i] = Math.max(w[i], width(line.get(i)));
            }
        });
        Consumer<List<String>> print = line -> {
            StringBuilder b = new StringBuilder("|");
            for (int i = 0; i < w.length; i++) {
                b.append(' ').append(line.get(i)).append(" ".repeat(w[i] - width(line.get(i)))).append(" |");
            }
            note(b.toString());
        };
        cells.forEach(print);
    }

    /** Columns the text takes on a terminal: wide (CJK) characters take two. */
    private static int width(String s) {
        return s.codePoints().map(c -> c >= 0x1100 && (c <= 0x115F || c >= 0x2E80 && c <= 0xA4CF || c >= 0xAC00 && c <= 0xD7A3
                || c >= 0xF900 && c <= 0xFAFF || c >= 0xFE30 && c <= 0xFE4F || c >= 0xFF00 && c <= 0xFF60 || c >= 0xFFE0 && c <= 0xFFE6) ? 2 : 1).sum();
    }

    /** A value as a person reads it: dates as yyyy-MM-dd, decimals plain (at least 2 places), objects by id and name. */
    static String text(Object v) {
        if (v == null) {
            return "null";
        } else if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean day = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(day ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        } else if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return (d.scale() < 2 ? d.setScale(2) : d).toPlainString();
        } else if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getValues().containsKey("fbasedataid")) {
                return text(o.get("fbasedataid"));
            }
            Object name = o.getValues().containsKey("name") ? o.get("name") : o.get("number");
            return o.getPkValue() + (name == null ? "" : " " + name);
        } else if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(HostRunner::text).collect(Collectors.joining(", ", "[", "]"));
        } else if (v instanceof Map) {
            return ((Map<?, ?>) v).entrySet().stream().map(e -> e.getKey() + " = " + text(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
        } else if (v instanceof Object[]) {
            return text(java.util.Arrays.asList((Object[]) v));
        } else if (v instanceof String && ((String) v).length() > 80) {
            return ((String) v).substring(0, 40) + "...(" + ((String) v).length() + " chars)";
        }
        return String.valueOf(v);
    }

    /** An opened form: id, show type, status, pk, list entity and filters, page ids, custom params. */
    static String describeForm(FormShowParameter p) {
        StringBuilder b = new StringBuilder(String.valueOf(p.getFormId()));
        if (p.getOpenStyle().getShowType() != null) {
            b.append(" (").append(p.getOpenStyle().getShowType()).append(')');
        }
        if (p.getStatus() != null) {
            b.append(" status ").append(p.getStatus());
        }
        if (p instanceof kd.bos.bill.BillShowParameter) {
            b.append(" pk ").append(((kd.bos.bill.BillShowParameter) p).getPkId());
        }
        if (p instanceof ListShowParameter) {
            ListShowParameter l = (ListShowParameter) p;
            b.append(" list of ").append(l.getBillFormId());
            List<Object> filters = new ArrayList<>(l.getListFilterParameter().getQFilters());
            if (l.getListFilterParameter().getFilter() != null) {
                filters.add(0, l.getListFilterParameter().getFilter());
            }
            if (!filters.isEmpty()) {
                b.append(" filters ").append(filters);
            }
        }
        if (p.getPageId() != null) {
            b.append(" page ").append(p.getPageId());
        }
        if (p.getCloseCallBack() != null) {
            b.append(" callback ").append(p.getCloseCallBack().getActionId());
        }
        if (!p.getCustomParams().isEmpty()) {
            b.append(" params {").append(p.getCustomParams().entrySet().stream()
                    .map(e -> e.getKey() + "=" + text(e.getValue())).collect(Collectors.joining(", "))).append('}');
        }
        return b.toString();
    }

}
