/*
 * Turns a time picked in a TimePickerDialog into the text "prefix HH:mm" and passes it to a
 * TextCallback.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.Locale;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final TextCallback $r;
    public final String $prefix;

    public TimeSetListener(TextCallback r, String str) {
        this.$r = r;
        this.$prefix = str;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int i, int i2) {
        // Two-digit padding with Locale.ROOT gives ASCII digits. For example, hour 9 and minute 5
        // with prefix "ab" yield "ab 09:05".
        String time = String.format(Locale.ROOT, "%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(i), Integer.valueOf(i2)}, 2));
        String str = this.$prefix + " " + time;
        this.$r.accept(str);
    }
}
