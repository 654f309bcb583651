// Stand-in for the host platform's ReportList (kd.bos.report): written from the project's calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of a report: its columns and the rows of the last query. */
public class ReportList extends Control {
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final IReportListModel reportModel = new IReportListModel() {
        @Override
        public DynamicObject getRowData(int rowIndex) { return rows.get(rowIndex); }
    };

    public List<AbstractReportColumn> getColumns() { return columns; }

    public void setColumns(List<AbstractReportColumn> columns) { this.columns = columns; }

    public DynamicObjectCollection getRows() { return rows; }

    public void setRows(DynamicObjectCollection rows) { this.rows = rows; }

    public IReportListModel getReportModel() { return reportModel; }

    public void addHyperClickListener(HyperLinkClickListener listener) { hyperClickListeners.add(listener); }

    /** A person clicks the link in cell (rowIndex, fieldName). */
    public void fireHyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
