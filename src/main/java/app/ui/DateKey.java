/*
 * Holds one calendar day with mutable display state (a count, two flags and a millisecond time)
 * and a fixed numeric key built from its date.
 */
package app.ui;

public final class DateKey {
    public int count;
    public boolean enabled;
    public boolean visible;
    public long timeMillis;
    public final int year;
    public final int day;
    public final int month;
    public final int key;

    /**
     * Parameters come as year, day, month. For example, (2024, 7, 3) gives key 20240307.
     */
    public DateKey(int year, int day, int month) {
        this.year = year;
        this.day = day;
        this.month = month;
        // sortable key in the form yyyyMMdd
        key = month * 100 + year * 10000 + day;
    }
}
