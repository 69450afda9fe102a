/*
 * Dispatches a dialog button or list tap to one of five trip and packing actions, chosen by the
 * action code fixed at construction. The two Object slots carry different types per action and are
 * cast back in onClick, so the constructor arguments must match the code. Actions that change a
 * trip save it through TripStore.INSTANCE.markUpdated and then redraw the activity through
 * AppUtils.render.
 */
package app.ui;

import android.content.DialogInterface;

import b.o;

import java.util.List;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object first;
    public final MainActivity activity;
    public final Object second;

    public ActionClickListener(MainActivity activity, Object first, Object second, int action) {
        this.action = action;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    /**
     * Shortcut that always builds action 1, which applies an ItemFilter to the trip's plan items.
     */
    public ActionClickListener(Trip trip, MainActivity activity, PlanItem planItem) {
        this.action = 1;
        this.first = trip;
        this.activity = activity;
        this.second = planItem;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (action) {
            case 0:
                EventHelper.onCountryChoice(activity, (Country) first, (String) second);
                return;
            case 1: {
                Trip trip = (Trip) first;
                PlanItem planItem = (PlanItem) second;
                // The filter is built in mode 2 from the chosen plan item and applied to
                // trip.planItems before the trip is marked updated.
                ItemFilter filter = new ItemFilter(2, planItem);
                o.C(trip.planItems, filter);
                TripStore.INSTANCE.markUpdated(activity, trip);
                AppUtils.render(activity, null);
                return;
            }
            case 2: {
                // The tapped index i selects the entry from the list held in second. For example,
                // tapping the third row adds list element 2 to the trip.
                String s = (String) ((List) second).get(i);
                AppUtils.addToTrip(activity, (Trip) first, null, s);
                return;
            }
            case 3: {
                Country country = (Country) first;
                City city = (City) second;
                AppUtils.pickDates(activity, "", "", new ActionCallback(country, city, activity, 3));
                return;
            }
            default: {
                PackItem item = (PackItem) first;
                Trip trip = (Trip) second;
                // In the default action the list index picks the operation: index 0 opens an edit
                // dialog with the entry's current text, and any other index removes the entry from
                // trip.items.
                if (i == 0) {
                    EditDialog.show(activity, EventHelper.formatText("Eintrag ändern"), item.text, new ShareIntentBuilder(item, activity, trip));
                    return;
                }
                trip.items.remove(item);
                TripStore.INSTANCE.markUpdated(activity, trip);
                AppUtils.render(activity, null);
                return;
            }
        }
    }
}
