/*
 * Click listener whose action is fixed by the constructor used. Type 0 sets an EvFilter's time
 * index, type 1 opens the world map task for a key list, and type 2 edits a trip's dates or one of
 * its stops. list holds the matching object, and onClick casts it back per type.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import collections.CollectionUtil;
import collections.CollectionsKt;
import java.util.ArrayList;
import java.util.List;

public final class StationClickListener implements View.OnClickListener {
    public final int type;
    public final MainActivity context;
    public final Object list;
    public final int selIndex;

    public StationClickListener(int selIdx, EvFilter filter, MainActivity context) {
        this.type = 0;
        this.list = filter;
        this.selIndex = selIdx;
        this.context = context;
    }

    public StationClickListener(MainActivity context, int selIdx, List keys) {
        this.type = 1;
        this.context = context;
        this.selIndex = selIdx;
        this.list = keys;
    }

    public StationClickListener(MainActivity context, Trip trip, int selIndex) {
        this.type = 2;
        this.selIndex = selIndex;
        this.context = context;
        this.list = trip;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                EvFilter f = (EvFilter) this.list;
                int selIdx = this.selIndex;
                // Saves only when the chosen index differs from the current one, so clicking the
                // active option writes nothing.
                if (f.time != selIdx) {
                    EvFilter filters = EvFilter.copy(f, null, selIdx, null, null, null, 251);
                    EventHelper.saveFilters(this.context, filters);
                    return;
                }
                return;
            }
            case 1: {
                AppUtils.buildWorldMapTask(
                        this.context, Integer.valueOf(this.selIndex), (List) this.list);
                return;
            }
            default: {
                Trip trip = (Trip) this.list;
                int i = this.selIndex;
                MainActivity mainActivity = this.context;
                // Index 0 stands for the whole trip and opens a date picker over its start and end
                // dates. An index i of 1 or more refers to stop i - 1.
                if (i == 0) {
                    AppUtils.showDatePicker(mainActivity, trip.startDate, trip.endDate,
                            new RangeSetAction(trip, mainActivity, 0));
                    return;
                }
                int idx = i - 1;
                List stops = trip.stops;
                Stop stop = (Stop) CollectionUtil.getOrNull(stops, idx);
                // An index past the last stop shows no menu.
                if (stop != null) {
                    // The menu always offers "change date" and "remove". "Nach vorne" (move
                    // forward) appears only after the first stop, and "Nach hinten" (move back)
                    // only before the last. Example: with 3 stops and index 1 (stop 0) it shows
                    // date, move back and remove. The same list goes to EntryMenuListener because
                    // its entries vary with position.
                    ArrayList menuItems = CollectionsKt.arrayListOf(
                            new String[]{EventHelper.formatText("\ud83d\udcc5 Datum \u00e4ndern")});
                    if (idx > 0) menuItems.add(EventHelper.formatText("\u25b2 Nach vorne"));
                    if (idx < stops.size() - 1)
                        menuItems.add(EventHelper.formatText("\u25bc Nach hinten"));
                    menuItems.add(EventHelper.formatText("\ud83d\uddd1\ufe0f Station entfernen"));
                    new AlertDialog.Builder(mainActivity)
                        .setTitle(AppUtils.resolveField(mainActivity, stop))
                        .setItems(
                                (CharSequence[]) menuItems.toArray(new String[0]),
                                new EntryMenuListener(menuItems, mainActivity, stop, trip, idx))
                        .show();
                    return;
                }
                return;
            }
        }
    }
}
