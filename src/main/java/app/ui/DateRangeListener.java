/*
 * Handles a date picker's result by formatting the picked day and passing it to the callback
 * together with the stored date, raised to that date if it falls before it.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

// Passes the picked date on, never earlier than the given start date.
public final class DateRangeListener implements DatePickerDialog.OnDateSetListener {
    public final l.p_2 callback;
    public final String date;

    public DateRangeListener(l.p_2 callback, String date) {
        this.callback = callback;
        this.date = date;
    }

    @Override
    public final void onDateSet(DatePicker picker, int year, int month, int day) {
        String selected = TripStore.formatDate(year, month, day);
        String date = this.date;
        // Plain lexicographic String comparison; a pick equal to the stored date keeps selected.
        String pick = selected.compareTo(date) < 0 ? date : selected;
        this.callback.c(date, pick);
    }
}
