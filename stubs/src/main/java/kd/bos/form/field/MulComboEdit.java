// Stand-in for the host platform's MulComboEdit (kd.bos.form.field): written from the project's calls.
package kd.bos.form.field;

/** The edit of a multi-select drop-down field. */
public class MulComboEdit extends ComboEdit {
}
