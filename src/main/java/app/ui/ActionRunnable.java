/*
 * Deferred save action tied to a MainActivity and an EvFilter: b() passes the filter to
 * EventHelper.saveFilters and returns a.g_2.c. Kind 0 saves the filter unchanged. Any other kind
 * saves an EvFilter.copy of it, built with the activity's regionKey, an empty string, "km" and 3.
 */
package app.ui;

public final class ActionRunnable implements l.a_2 {

    public final int kind;
    public final MainActivity activity;
    public final EvFilter data;

    public ActionRunnable(int kind, EvFilter filter, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.data = filter;
    }

    @Override
    public final Object b() {
        // Case 1 and default run the same code, so every kind other than 0 behaves like 1.
        switch (kind) {
            case 0: {
                EventHelper.saveFilters(activity, data);
                return a.g_2.c;
            }
            case 1: {
                MainActivity activity = this.activity;
                EvFilter current = data;
                EventHelper.saveFilters(activity, EvFilter.copy(current, null, 0, EventHelper.regionKey(activity), "", "km", 3));
                return a.g_2.c;
            }
            default: {
                MainActivity activity = this.activity;
                EvFilter current = data;
                EventHelper.saveFilters(activity, EvFilter.copy(current, null, 0, EventHelper.regionKey(activity), "", "km", 3));
                return a.g_2.c;
            }
        }
    }
}
