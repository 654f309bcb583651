// Stand-in for the host platform's chart Position (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

public enum Position { left, right, top, bottom }
