// Stand-in for the host platform's ReportShowParameter (kd.bos.report): written from the project's calls.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** How a report form is opened. */
public class ReportShowParameter extends FormShowParameter {
}
