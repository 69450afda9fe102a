/*
 * Handles a pick from a stop's context menu by comparing the picked label with the same formatted
 * labels. "Change date" opens a date picker bounded by the stop's start and end, with
 * ActionCallback kind 1 taking the result. Move up, move down and any other label change
 * trip.stops directly. Each list change then calls markUpdated and renderScreen, in that order, so
 * the change is stored before the screen is rebuilt.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public final class EntryMenuListener implements DialogInterface.OnClickListener {
    public final ArrayList entries;
    public final MainActivity activity;
    public final Stop item;
    public final Trip data;
    public final int position;

    public EntryMenuListener(ArrayList arrayList, MainActivity mainActivity, Stop stop, Trip trip, int position) {
        this.entries = arrayList;
        this.activity = mainActivity;
        this.item = stop;
        this.data = trip;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // which indexes this same list that filled the dialog, so both must keep the same order.
        String choice = (String) this.entries.get(which);
        // The labels go through formatText here as when they were built; a differently formatted
        // label would fall through to the delete branch.
        boolean changeDate = m.g_2.a(choice, EventHelper.formatText("📅 Datum ändern"));
        Stop stop = this.item;
        Trip trip = this.data;
        MainActivity mainActivity = this.activity;
        if (changeDate) {
            AppUtils.showDatePicker(mainActivity, stop.start, stop.end, new ActionCallback(stop, mainActivity, trip, 1));
        } else {
            boolean moveUp = m.g_2.a(choice, EventHelper.formatText("▲ Nach vorne"));
            List list = trip.stops;
            int index = this.position;
            // Remove then reinsert one slot earlier, e.g. a stop at 2 ends up at 1. This needs
            // position > 0, since insertion at -1 would throw.
            if (moveUp) {
                list.remove(index);
                index--;
                list.add(index, stop);
                TripStore.INSTANCE.markUpdated(mainActivity, trip);
                AppUtils.renderScreen(mainActivity, null);
            } else if (m.g_2.a(choice, EventHelper.formatText("▼ Nach hinten"))) {
                list.remove(index);
                index++;
                list.add(index, stop);
                TripStore.INSTANCE.markUpdated(mainActivity, trip);
                AppUtils.renderScreen(mainActivity, null);
            } else {
                list.remove(index);
                TripStore.INSTANCE.markUpdated(mainActivity, trip);
                AppUtils.renderScreen(mainActivity, null);
            }
        }
    }
}
