/*
 * ValueCallback with three behaviors. Kinds 0 and 1 receive a Lookup of recognized bookings and
 * show them for the trip; kind 0 treats null as an empty list, while kind 1 shows a translated
 * toast instead. The default kind, set by the two-argument constructor, receives text, appends it
 * as a Note to the trip, saves and re-renders. The return value is always Unit.INSTANCE.
 */
package app.ui;

import java.util.List;

import a.Unit;
import b.EmptyLists;
import l.ValueCallback;
import m.Checks;

public final class ResultCallback2 implements ValueCallback {

    public final int kind;
    public final Trip group;
    public final HostActivity activity;

    public ResultCallback2(HostActivity activity, Trip trip) {
        this.kind = 2;
        this.group = trip;
        this.activity = activity;
    }

    public ResultCallback2(HostActivity activity, Trip trip, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.group = trip;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                Lookup lookup = (Lookup) value;
                // A null lookup becomes EmptyLists.EMPTY, so showRecognizedBookings still runs,
                // with no items.
                List items = lookup != null ? lookup.items : EmptyLists.EMPTY;
                Trip trip = this.group;
                EventUtils.showRecognizedBookings(items, this.activity, trip);
                Object unit = Unit.INSTANCE;
                return unit;
            }
            case 1: {
                Lookup lookup = (Lookup) value;
                HostActivity activity = this.activity;
                if (lookup == null) {
                    EventUtils.showToast(activity, EventUtils.translate("Die Datei konnte nicht gelesen werden."));
                } else {
                    EventUtils.showRecognizedBookings(lookup.items, activity, this.group);
                }
                Object unit = Unit.INSTANCE;
                return unit;
            }
            default: {
                String text = (String) value;
                // Null text fails this check before the trip is modified.
                Checks.checkNotNullParameter(text, "s");
                Trip group = this.group;
                // The note goes to the end of the trip's items with its flag false; the save
                // happens before the render, so the screen reflects the stored state.
                Note item = new Note(text, false);
                group.items.add(item);
                HolidayStore holidayStore = HolidayStore.INSTANCE;
                HostActivity hostActivity = this.activity;
                holidayStore.save(hostActivity, group);
                TripLayouts.renderScreen(this.activity, null);
                Object unit = Unit.INSTANCE;
                return unit;
            }
        }
    }
}
