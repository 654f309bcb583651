// Stand-in for the host platform's HyperLinkClickEvent (kd.bos.form.events): written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A click on a link cell of a list: the list is the source. */
public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() { return fieldName; }

    public int getRowIndex() { return rowIndex; }
}
