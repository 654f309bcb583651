// Stand-in for the host platform's chart Label (kd.bos.form.chart): written from the project's calls.
package kd.bos.form.chart;

/** How the values of a series are labelled. */
public class Label {
    private boolean show;
    private String backgroundColor;
    private Position position;

    public boolean isShow() { return show; }

    public void setShow(boolean show) { this.show = show; }

    public String getBackgroundColor() { return backgroundColor; }

    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }

    public Position getPosition() { return position; }

    public void setPosition(Position position) { this.position = position; }
}
