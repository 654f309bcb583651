// Stand-in for the host platform's chart AxisType (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

public enum AxisType { category, value }
