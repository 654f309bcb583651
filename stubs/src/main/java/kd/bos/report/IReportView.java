// Stand-in for the host platform's IReportView (kd.bos.report): written from the project's calls.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/** The view of a report page. */
public interface IReportView extends IFormView {
    /** The parameter of the report's current query. */
    ReportQueryParam getQueryParam();
}
