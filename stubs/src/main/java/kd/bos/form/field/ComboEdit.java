// Stand-in for the host platform's ComboEdit (kd.bos.form.field): written from the project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The edit of a drop-down field. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() { return comboItems; }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        note(getKey() + " options: " + comboItems.stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
    }
}
