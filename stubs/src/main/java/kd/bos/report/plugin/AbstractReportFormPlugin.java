// Stand-in for the host platform's AbstractReportFormPlugin (kd.bos.report.plugin): written from the project's calls.
package kd.bos.report.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;

/**
 * Base of report form plugins. The host gives the plugin its view, then calls the hooks as a person
 * works the page; every hook does nothing by default (verifyQuery accepts).
 */
public abstract class AbstractReportFormPlugin {
    private IReportView view;
    private final List<String> itemClickKeys = new ArrayList<>();
    private final List<String> clickKeys = new ArrayList<>();

    public AbstractReportFormPlugin() {
    }

    public void setView(IReportView view) { this.view = view; }

    public IReportView getView() { return view; }

    public IDataModel getModel() { return view.getModel(); }

    public <T> T getControl(String key) { return view.getControl(key); }

    public IPageCache getPageCache() { return view.getPageCache(); }

    /** The parameter of the report's current query. */
    public ReportQueryParam getQueryParam() { return view.getQueryParam(); }

    /** Toolbars whose item clicks this plugin wants (itemClick). */
    public void addItemClickListeners(String... keys) { itemClickKeys.addAll(Arrays.asList(keys)); }

    /** Controls whose clicks this plugin wants (click). */
    public void addClickListeners(String... keys) { clickKeys.addAll(Arrays.asList(keys)); }

    public List<String> getItemClickKeys() { return itemClickKeys; }

    public List<String> getClickKeys() { return clickKeys; }

    public void registerListener(EventObject e) {
    }

    public void initialize() {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) { return true; }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void click(EventObject evt) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
