/*
 * Long-press listener that marks its entry as the selected item in the activity and passes the
 * offer flag along.
 */
package app.ui;

import android.view.View;

public final class TripLongClickHandler implements View.OnLongClickListener {
    public final MainActivity activity;
    public final boolean offer;
    public final AppEntry entry;

    public TripLongClickHandler(MainActivity activity, AppEntry app, boolean offer) {
        this.activity = activity;
        entry = app;
        this.offer = offer;
    }

    @Override
    public boolean onLongClick(View button) {
        EventHelper.setSelectedItem(activity, entry, offer);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
