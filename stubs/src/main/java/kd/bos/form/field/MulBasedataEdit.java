// Stand-in for the host platform's MulBasedataEdit (kd.bos.form.field): written from the project's calls.
package kd.bos.form.field;

/** The edit of a multi-select reference field. */
public class MulBasedataEdit extends BasedataEdit {
}
