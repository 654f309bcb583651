// Stand-in for the host platform's chart YAlign (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

public enum YAlign { top, center, bottom }
