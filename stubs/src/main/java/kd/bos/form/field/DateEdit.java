// Stand-in for the host platform's DateEdit (kd.bos.form.field): written from the project's calls.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The edit of a date field, with the range a person may pick from. */
public class DateEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public Date getMinDate() { return minDate; }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        note(getKey() + " min date " + format(minDate));
    }

    public Date getMaxDate() { return maxDate; }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        note(getKey() + " max date " + format(maxDate));
    }

    private static String format(Date d) { return d == null ? "none" : new SimpleDateFormat("yyyy-MM-dd").format(d); }
}
