// Stand-in for the host platform's chart ChartType (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

public enum ChartType { bar, line, pie }
