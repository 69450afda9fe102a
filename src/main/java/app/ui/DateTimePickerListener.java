/*
 * Once a date is chosen, formats it with TripStore.formatDate and opens a time picker preset to
 * initialHour and initialMinute, following the device's 24-hour setting; the time listener and the
 * extra button both receive the same formatted date and onPicked.
 */
package app.ui;

/** Date-picked listener that opens the time picker. */
public final class DateTimePickerListener implements android.app.DatePickerDialog.OnDateSetListener {

    public final MainActivity context;
    public final int initialHour;
    public final int initialMinute;
    public final ShareIntentBuilder onPicked;

    public DateTimePickerListener(MainActivity context, int initialHour, int initialMinute, ShareIntentBuilder onPicked) {
        this.context = context;
        this.initialHour = initialHour;
        this.initialMinute = initialMinute;
        this.onPicked = onPicked;
    }

    @Override
    public final void onDateSet(android.widget.DatePicker picker, int y, int m, int d) {
        // m arrives zero-based, as DatePickerDialog reports months, and is passed to formatDate
        // unchanged.
        java.lang.String newDate = TripStore.formatDate(y, m, d);
        ShareIntentBuilder setter = onPicked;
        android.app.TimePickerDialog tp = new android.app.TimePickerDialog(context,
                new TimeSetListener(setter, newDate), initialHour, initialMinute,
                android.text.format.DateFormat.is24HourFormat(context));
        // Setting the negative button replaces the default cancel, so choosing no time still hands
        // the date to ChoiceClickListener instead of dropping it.
        tp.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, EventHelper.formatText("Ohne Uhrzeit"),
                new ChoiceClickListener(setter, newDate, 2));
        tp.show();
    }
}
