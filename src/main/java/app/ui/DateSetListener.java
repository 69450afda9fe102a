/*
 * Date-set callback with two behaviours chosen by kind. Kind 0 takes the departure date and at
 * once opens a second picker for the return date, with a no-return button that reports through
 * ChoiceClickListener. Other kinds add the chosen day as a year-month-day string to a shared list
 * capped at 20 entries. They then show the sorted list in one TextView and relabel the add button
 * held by an m.m_2.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

// Date picker callbacks: choose the return date of a trip, or add an evening to the list.
public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
	public final int kind;
	public final Serializable value;
	public final KeyEvent.Callback target;
	public final Object holder;

	public DateSetListener(Serializable value, KeyEvent.Callback target, Object holder, int kind) {
		this.kind = kind;
		this.value = value;
		this.target = target;
		this.holder = holder;
	}

	@Override
	public final void onDateSet(DatePicker d, int year, int month, int day) {
		TextView nights;
		Object p1 = this.holder;
		Object p2 = this.target;
		Serializable p3 = this.value;
		switch (this.kind) {
		case 0: {
			TripStore trips = TripStore.INSTANCE;
			String date = TripStore.formatDate(year, month, day);
			String tripDate = ((String)p3);
			// The return picker starts at the stored trip date unless u.i_2.F accepts it, in which
			// case it starts at the departure just picked; get(1), get(2) and get(5) are year,
			// month and day of month.
			Calendar calendar = TripStore.parseCalendar(u.i_2.F(tripDate) ? date : tripDate);
			l.p_2 callback = (l.p_2)p1;
			DateRangeListener endlistener = new DateRangeListener(callback, date);
			DatePickerDialog tripPicker = new DatePickerDialog((MainActivity)p2, endlistener, calendar.get(1),
					calendar.get(2), calendar.get(5));
			String title = "Abreise (Rückfahrt)";
			tripPicker.setTitle(EventHelper.formatText(title));
			DatePicker for_ = tripPicker.getDatePicker();
			Calendar calendar2 = TripStore.parseCalendar(date);
			// The minimum date is the departure, so a return before it cannot be picked.
			for_.setMinDate(calendar2.getTimeInMillis());
			String noreturn = "Ohne Rückfahrt";
			String noreturntext = EventHelper.formatText(noreturn);
			ChoiceClickListener click = new ChoiceClickListener(callback, date, 3);
			tripPicker.setButton(-2, noreturntext, click);
			tripPicker.show();
			return;
		}
		default: {
			// DatePicker months are zero-based, so month + 1 writes January as 01; the fixed-width
			// zero padding makes plain string sorting give date order.
			String dstr = String.format(Locale.ROOT, "%04d-%02d-%02d", Arrays.copyOf(new Object[]{
				year, (month + 1), day
			},
			3));
			ArrayList<String> items = (ArrayList<String>)p3;
			// Duplicates are skipped and at most 20 evenings are kept; further picks are ignored
			// silently.
			if (!items.contains(dstr) && items.size() < 20) {
				items.add(dstr);
			}
			if (items.size() > 1) {
				Collections.sort(items);
			}
			Object str = ", ";
			String chosenNights = b.i_2.I((Iterable<?>)items, (CharSequence)str, null, null, null, 62);
			nights = (TextView)p2;
			nights.setText((CharSequence)chosenNights);
			m.m_2 pl = (m.m_2)p1;
			Object nights2 = pl.b;
			// holder.b must already hold the add button's TextView; otherwise m.g_2.g is called
			// with "add" and a NullPointerException follows.
			if (nights2 == null) {
				m.g_2.g("add");
				throw null;
			}
			String st = "Weiteren Abend hinzufügen";
			String addText = EventHelper.formatText(st);
			((TextView)nights2).setText((CharSequence)"＋ ".concat(addText));
		}
		}
	}
}
