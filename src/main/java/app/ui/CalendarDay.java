/*
 * One calendar day with a fixed date, a packed sortable key and mutable load state (timestamp,
 * dirty, loaded, retries) that callers update.
 */
package app.ui;

import a.Pair;

public final class CalendarDay {
    public final int day;
    public final int month;
    public final int dateKey;
    public final int year;
    public long timestamp;
    public boolean dirty;
    public boolean loaded;
    public int retries;

    /**
     * The parameter order is year, day, month, not the field order, so callers must pass day
     * before month.
     */
    public CalendarDay(int year, int day, int month) {
        this.year = year;
        this.day = day;
        this.month = month;
        // Loads CalendarData's static table; the value itself is not used.
        final Pair[] pairs = CalendarData.PAIRS;
        // Packs the date as YYYYMMDD: month 3 and day 9 add 309. With month 1–12 and day 1–31,
        // sorting by key sorts chronologically.
        this.dateKey = year * 10000 + month * 100 + day;
    }
}
