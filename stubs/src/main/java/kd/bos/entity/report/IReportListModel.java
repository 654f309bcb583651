// Stand-in for the host platform's IReportListModel (kd.bos.entity.report): written from the project's calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows shown in a report list. */
public interface IReportListModel {
    DynamicObject getRowData(int rowIndex);
}
