/*
 * Opens a date picker for one field of a values map. The initial date comes from the field itself,
 * then from the start field, then from a default. The parsed hour and minute go to
 * DateTimePickerListener, which then asks for the time. DateValueSetter, built with the key,
 * otherKey, allowClear and updates, receives the picked value.
 */
package app.ui;

import android.app.DatePickerDialog;

import java.util.Calendar;
import java.util.HashMap;

import a.Unit;
import l.Task;
import m.Checks;
import u.Numbers;
import u.StringUtils;

public final class DatePickerAction implements Task {
	public DatePickerAction(HashMap hashMap, String str, HostActivity hostActivity, String str2, String str3, boolean z, HashMap hashMap2) {
		this.values = hashMap;
		this.key = str;
		this.activity = hostActivity;
		this.defaultValue = str2;
		this.otherKey = str3;
		this.allowClear = z;
		this.updates = hashMap2;
	}

	@Override
	public final Object invoke() {
		// A missing key counts as blank.
		String str = (String) this.values.get(this.key);
		if (str == null) {
			str = "";
		}
		String str2 = str;
		if (StringUtils.isBlank(str)) {
			// an empty end date starts the picker at the start date
			String str3 = Checks.areEqual(this.key, "end") ? (String) this.values.get("start") : null;
			if (str3 == null) {
				str3 = "";
			}
			// For a blank field, start is used only when the key is end; otherwise defaultValue is
			// used. Example: an empty end with a filled start opens on the start's day and time.
			str2 = StringUtils.isBlank(str3) ? this.defaultValue : str3;
		}
		DateValueSetter setter = new DateValueSetter(this.values, this.key, this.otherKey, this.allowClear, this.updates);
		// Only the first 10 characters are parsed as the date.
		Calendar c = DateFormats.parseCalendar(StringUtils.take(str2, 10));
		// Without a time part, the picker starts at 12:00.
		int hour = 12;
		if (str2.length() >= 16) {
			// In a yyyy-MM-ddTHH:mm value, characters 11 to 13 hold the hour and 14 to 16 the
			// minute. A slice that is not a number keeps the default.
			Integer parsed = Numbers.toIntOrNull(str2.substring(11, 13));
			if (parsed != null) {
				hour = parsed;
			}
		}
		int minute = 0;
		if (str2.length() >= 16) {
			Integer parsed = Numbers.toIntOrNull(str2.substring(14, 16));
			if (parsed != null) {
				minute = parsed;
			}
		}
		DateTimePickerListener listener = new DateTimePickerListener(this.activity, hour, minute, setter);
		// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is zero-based, which
		// is what DatePickerDialog expects.
		new DatePickerDialog(this.activity, listener, c.get(1), c.get(2), c.get(5)).show();
		return Unit.INSTANCE;
	}

	public final HashMap values;
	public final String key;
	public final HostActivity activity;
	public final String defaultValue;
	public final String otherKey;
	public final boolean allowClear;
	public final HashMap updates;
}
