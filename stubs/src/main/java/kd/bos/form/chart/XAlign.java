// Stand-in for the host platform's chart XAlign (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

public enum XAlign { left, center, right }
