/*
 * Rebuilds a month calendar inside the container on each invoke: a month navigation row, a
 * horizontally scrolling row of filter chips, optional radius or trip hints, a locale-aware
 * weekday header, a grid of day cells, and a details list below. EventHelper.filterEntries
 * produces one list of the month's events. Both the grid markers and the details draw from that
 * list. The chip and cell actions receive the same state holders and onDateSelected that were
 * passed in. The value in selectedDate.b controls which cell is highlighted and whether the
 * details show one day or the whole month.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Holds everything one rebuild needs. The constructor sets every field once, so repeated invoke
 * calls work on the same container, calendar and state holders.
 */
public final class CalendarBuilder implements Function0 {
   public final LinearLayout container;
   public final Calendar calendar;
   public final MainActivity context;
   public final Country trip;
   public final m.m_2 filterState;
   public final m.l_2 placeFilter;
   public final double[] location;
   public final ArrayList trips;
   public final m.m_2 selectedDate;
   public final m.m_2 onDateSelected;
   public final ArrayList messages;

   public CalendarBuilder(LinearLayout container, Calendar calendar, MainActivity context, Country trip, m.m_2 filterState, m.l_2 placeFilter, double[] location, ArrayList trips, m.m_2 selectedDate, m.m_2 onDateSelected, ArrayList messages) {
      this.container = container;
      this.calendar = calendar;
      this.context = context;
      this.trip = trip;
      this.filterState = filterState;
      this.placeFilter = placeFilter;
      this.location = location;
      this.trips = trips;
      this.selectedDate = selectedDate;
      this.onDateSelected = onDateSelected;
      this.messages = messages;
   }

   @Override
   public final Object invoke() {
      ViewGroup container = this.container;
      Calendar calendar = this.calendar;
      MainActivity context = this.context;
      Country trip = this.trip;
      m.m_2 filterState = this.filterState;
      m.l_2 placeFilter = this.placeFilter;
      double[] location = this.location;
      ArrayList trips = this.trips;
      m.m_2 selectedDate = this.selectedDate;
      m.m_2 onDateSelected = this.onDateSelected;
      ArrayList messages = this.messages;
      // Clearing first makes each invoke a full rebuild. Without it, every call would append
      // another calendar below the old one.
      container.removeAllViews();
      // monthKey is the prefix of every day key built below, and it is also the value undated
      // entries are compared against.
      String monthKey = EventHelper.monthKey(calendar);

      // Month navigation row
      ViewGroup nav = AppUtils.createRow(context);
      // The back chip gets MonthShiftAction with mode 0 and the forward chip gets mode 1, both
      // sharing the same calendar and selectedDate holders.
      nav.addView(AppListViews.createChip(context, "  ‹  ", false, new MonthShiftAction(calendar, selectedDate, onDateSelected, 0)));
      // The pattern letter L gives the stand-alone month name, formatted in Localizer.locale.
      String monthLabel = new SimpleDateFormat("LLLL yyyy", Localizer.locale).format(calendar.getTime());
      Intrinsics.checkNotNullExpressionValue(monthLabel, "format(...)");
      TextView label = AppUtils.createTextView(context, monthLabel, 18.0F, context.getStyles().textPrimary, true);
      // Gravity 17 is CENTER. Width 0 with weight 1 lets the label fill the space between the two
      // chips.
      label.setGravity(17);
      nav.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0F));
      nav.addView(AppListViews.createChip(context, "  ›  ", false, new MonthShiftAction(calendar, selectedDate, onDateSelected, 1)));
      container.addView(nav);

      // Section filter chips
      ViewGroup regions = AppUtils.createRow(context);
      // The country chip appears only when trip is set, while the other three chips always appear.
      // Each chip is drawn active when filterState.b equals its mode string, and it gets
      // OpenSectionAction with its own mode number from 0 to 3.
      if (trip != null) {
         regions.addView(AppListViews.createChip(context, trip.name, Intrinsics.areEqual(filterState.b, "land"), new OpenSectionAction(filterState, selectedDate, context, onDateSelected, 0)), AppUtils.marginParams(context, -2, 0, 0, 0, 8, 0, 46));
      }
      regions.addView(AppListViews.createChip(context, EventHelper.formatText("🌍 Weltweit"), Intrinsics.areEqual(filterState.b, "welt"), new OpenSectionAction(filterState, selectedDate, context, onDateSelected, 1)),
            AppUtils.marginParams(context, -2, 0, 0, 0, 8, 0, 46));
      regions.addView(AppListViews.createChip(context, EventHelper.formatText("🧳 Meine Reisen"), Intrinsics.areEqual(filterState.b, "reisen"), new OpenSectionAction(filterState, selectedDate, context, onDateSelected, 2)),
            AppUtils.marginParams(context, -2, 0, 0, 0, 8, 0, 46));
      regions.addView(AppListViews.createChip(context, EventHelper.formatText("📍 Umkreis"), Intrinsics.areEqual(filterState.b, "umkreis"), new OpenSectionAction(filterState, selectedDate, context, onDateSelected, 3)),
            AppUtils.marginParams(context, -2, 0, 0, 0, 0, 0, 62));
      // The scroller keeps every chip reachable when the row is wider than the screen. Its
      // scrollbar is hidden.
      HorizontalScrollView scroller = new HorizontalScrollView(context);
      scroller.setHorizontalScrollBarEnabled(false);
      scroller.addView(regions);
      container.addView(scroller, AppUtils.marginParams(context, 0, 0, 0, 8, 0, 0, 55));

      // Radius chips appear only in the "umkreis" mode. A chip is active when placeFilter.a equals
      // its value, so with placeFilter.a at 100 only "100 km" is highlighted.
      if (Intrinsics.areEqual(filterState.b, "umkreis")) {
         // Radius choices for the nearby filter
         ViewGroup steps = AppUtils.createRow(context);
         for (Number number : (List<Number>) b.j_2.v(new Integer[]{50, 100, 300, 1000})) {
            int radius = number.intValue();
            steps.addView(AppListViews.createChip(context, radius + " km", placeFilter.a == radius, new RadiusUpdater(placeFilter, radius, selectedDate, context, onDateSelected)),
                  AppUtils.marginParams(context, -2, 0, 0, 0, 8, 0, 46));
         }
         container.addView(steps, AppUtils.marginParams(context, 0, 0, 0, 6, 0, 0, 55));
         // Without a location the radius chips are still shown, and a hint follows them.
         if (location == null) {
            container.addView(AppUtils.createTextView(context,
                  EventHelper.formatText("Wähle oben eine Stadt oder erlaube den Standort, dann geht der Umkreis."), 13.0F,
                  context.getStyles().textSecondary, false), AppUtils.marginParams(context, 0, 0, 0, 6, 0, 0, 55));
         }
      }

      // In the "reisen" mode, an empty trips list shows a hint. Otherwise the trips, passed
      // through b.i_2.I with ", " and a StringMapper, fill the {0} placeholder.
      if (Intrinsics.areEqual(filterState.b, "reisen")) {
         container.addView(AppUtils.createTextView(context,
               trips.isEmpty()
               ? EventHelper.formatText("Du hast keine anstehende Reise mit Datum. Leg unter „Reisen“ eine an.")
               : EventHelper.formatText("Termine in den Ländern deiner Reisen, während du dort bist: {0}",
               b.i_2.I(trips, ", ", null, null, new StringMapper(context, 1), 30)), 13.0F, context.getStyles().textSecondary, false),
               AppUtils.marginParams(context, 0, 0, 0, 6, 0, 0, 55));
      }

      // withKind is true for every mode except "land", and it goes to each event list added below.
      boolean withKind = !Intrinsics.areEqual(filterState.b, "land");
      // This list is filtered once and feeds both the grid markers and the details, so the two
      // always show the same set.
      ArrayList monthEvents = EventHelper.filterEntries(filterState, messages, trip, trips, placeFilter, location, monthKey);

      // Weekday header, starting at the locale's first day of the week
      int start = Calendar.getInstance(Localizer.locale).getFirstDayOfWeek();
      String[] shortWeekdays = new DateFormatSymbols(Localizer.locale).getShortWeekdays();
      ViewGroup cells = AppUtils.createRow(context);
      for (int index = 0; index < 7; index++) {
         // getShortWeekdays is indexed 1 to 7 and leaves slot 0 unused, so the formula rotates
         // from start and maps back into 1..7. With start 2 (Monday), index 0 gives 2, and index 6
         // gives (1+6)%7+1 = 1, which puts Sunday in the last column.
         String dayName = shortWeekdays[(start - 1 + index) % 7 + 1];
         Intrinsics.checkNotNullExpressionValue(dayName, "get(...)");
         TextView day = AppUtils.createTextView(context, dayName, 12.0F, context.getStyles().textSecondary, true);
         day.setGravity(17);
         cells.addView(day, new LinearLayout.LayoutParams(0, -2, 1.0F));
      }
      container.addView(cells, AppUtils.marginParams(context, 0, 0, 0, 10, 0, 4, 23));

      // Field 7 is DAY_OF_WEEK. offset counts how many columns the calendar's weekday lies after
      // start; if the calendar sits on day 1, these are the blank leading cells. With start 2 and
      // a Wednesday (4), offset is (4-2+7)%7 = 2. Adding 7 keeps the result non-negative when the
      // weekday comes before start.
      int offset = (calendar.get(7) - start + 7) % 7;
      // Field 5 is DAY_OF_MONTH, so this gives the month's length, 28 to 31.
      int daysInMonth = calendar.getActualMaximum(5);
      Calendar now = Calendar.getInstance();
      Intrinsics.checkNotNullExpressionValue(now, "getInstance(...)");
      // Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH counts from 0, hence the +1.
      // Locale.ROOT keeps ASCII digits so the key can be compared to day keys as plain strings.
      String todayKey = String.format(Locale.ROOT, "%04d-%02d-%02d", now.get(1), now.get(2) + 1, now.get(5));

      // Day grid; cells before the first and after the last day of the month stay empty
      int dayOfMonth = 1 - offset;
      while (dayOfMonth <= daysInMonth) {
         ViewGroup week = AppUtils.createRow(context);
         for (int column = 0; column < 7; column++) {
            TextView cell = new TextView(context);
            cell.setGravity(17);
            cell.setPadding(0, AppUtils.dpToPx(context, 6), 0, AppUtils.dpToPx(context, 6));
            cell.setTextSize(14.0F);
            // Blank cells still get the same weight and margins, so every column keeps an equal
            // width.
            if (1 <= dayOfMonth && dayOfMonth <= daysInMonth) {
               String day = String.format(Locale.ROOT, "%s-%02d", monthKey, dayOfMonth);
               ArrayList dayEvents = EventHelper.filterByCallsign(monthEvents, day);
               String text;
               // A day with one event shows "●" under its number. A day with three events shows "●
               // 3".
               if (dayEvents.isEmpty()) {
                  text = String.valueOf(dayOfMonth);
               } else {
                  String marker;
                  if (dayEvents.size() > 1) {
                     marker = "● " + dayEvents.size();
                  } else {
                     marker = "●";
                  }
                  text = dayOfMonth + "\n" + marker;
               }
               cell.setText(text);
               cell.setTextColor(day.equals(selectedDate.b) ? context.getStyles().accentText : context.getStyles().textPrimary);
               // Style 1 is bold. Today is bolded whether or not it has events.
               if (day.equals(todayKey)) {
                  cell.setTypeface(cell.getTypeface(), 1);
               }
               boolean selected = day.equals(selectedDate.b);
               // The selected day takes precedence, then days with events. Only a today with no
               // events that is not selected gets the bordered card, and all other days have no
               // background.
               GradientDrawable background = null;
               if (selected) {
                  background = AppUtils.roundedBackground(context, context.getStyles().accent, 12.0F, null);
               } else if (!dayEvents.isEmpty()) {
                  background = AppUtils.roundedBackground(context, context.getStyles().marked, 12.0F, null);
               } else if (day.equals(todayKey)) {
                  background = AppUtils.roundedBackground(context, context.getStyles().cardBackground, 12.0F, context.getStyles().todayBorder);
               }
               cell.setBackground(background);
               // Only days with events become clickable, so the grid can never select an empty
               // day.
               if (!dayEvents.isEmpty()) {
                  cell.setClickable(true);
                  cell.setOnClickListener(new ActionClickListener3(selectedDate, day, onDateSelected));
               }
            }
            ViewGroup.MarginLayoutParams cellParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            cellParams.setMargins(AppUtils.dpToPx(context, 2), AppUtils.dpToPx(context, 2), AppUtils.dpToPx(context, 2), AppUtils.dpToPx(context, 2));
            week.addView(cell, cellParams);
            // The counter also advances for blank cells, which keeps every date in its weekday
            // column.
            dayOfMonth++;
         }
         container.addView(week);
      }

      LinearLayout details = AppUtils.createVerticalLayout(context);
      // A non-empty selectedDate.b narrows the details to that day. Otherwise the whole month is
      // listed, followed by the undated entries.
      if (((CharSequence) selectedDate.b).length() > 0) {
         String selectedKey = (String) selectedDate.b;
         EmptyList none = EmptyList.INSTANCE;
         // This Pride uses blanks and zeros for everything except selectedKey, which it carries in
         // both date positions so EventText.dateDescription can format the heading.
         details.addView(AppUtils.createTextView(context, EventText.dateDescription(new Pride("", "", "", 0.0, 0.0, selectedKey, selectedKey, 0, "", "", "", none, "", "", none, false, "")),
               14.0F, context.getStyles().textSecondary, true), AppUtils.marginParams(context, 0, 0, 16, 12, 0, 2, 19));
         EventHelper.addEventList(context, details, EventHelper.filterByCallsign(monthEvents, (String) selectedDate.b), withKind);
      } else {
         if (monthEvents.isEmpty()) {
            details.addView(AppUtils.createTextView(context, EventHelper.formatText("In diesem Monat steht noch kein fester Termin."), 14.0F, context.getStyles().textSecondary, false),
                  AppUtils.marginParams(context, 0, 0, 16, 12, 0, 0, 51));
         } else {
            EventHelper.addEventList(context, details, monthEvents, withKind);
         }
         // Events without a fixed date that usually fall into this month
         Iterable candidates = EventHelper.filterByMode(filterState, messages, trip, trips, placeFilter, location);
         ArrayList undated = new ArrayList<>();
         for (Object element : candidates) {
            Pride it = (Pride) element;
            if (it.start.length() == 0 && u.i_2.Q(EventText.effectiveDate(it), 7).equals(monthKey)) {
               undated.add(element);
            }
         }
         // The heading and the list are added only when at least one undated entry matched.
         if (!undated.isEmpty()) {
            details.addView(AppUtils.createTextView(context, EventHelper.formatText("Termin noch offen, meist in diesem Monat:"), 13.0F, context.getStyles().textSecondary, true),
                  AppUtils.marginParams(context, 0, 0, 16, 12, 0, 2, 19));
            EventHelper.addEventList(context, details, undated, withKind);
         }
      }
      // The swipe hint is added before details, so it sits between the grid and the event list.
      container.addView(AppUtils.createTextView(context, EventHelper.formatText("Zum Blättern nach links oder rechts wischen."), 11.0F, context.getStyles().textSecondary, false),
            AppUtils.marginParams(context, 0, 0, 16, 10, 0, 0, 51));
      container.addView(details);
      return Unit.INSTANCE;
   }
}
