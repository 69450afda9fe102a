/*
 * Handles the results of one-argument callbacks, with the stored kind choosing what happens to the
 * value. Kinds 0 and 3 handle a geocoded Address: kind 0 renames saved places to a newly found
 * city name, and kind 3 turns the address into coordinates or a not-found message. Kind 1 hands an
 * address to the main thread, kind 2 redraws the places list, and kind 4 computes a sort position.
 * The default kind adds an item to a trip's pack list. `data` and `owner` are cast to whatever
 * type the kind expects, so the kind and the stored objects must match.
 */
package app.ui;

import android.location.Address;
import android.widget.LinearLayout;

import java.util.ArrayList;

import arrays.Intrinsics;
import callbacks.ValueCallback;
import core.LocationMatch;
import core.Pair;
import core.Unit;

public final class AddressCallback implements ValueCallback {
    public final int kind;
    public final Object data;
    public final Object owner;

    public AddressCallback(int kind, Object obj, MainActivity mainActivity) {
        this.kind = kind;
        this.data = obj;
        this.owner = mainActivity;
    }

    /**
     * Takes the owner first and the data second, the opposite order of the other constructor, so
     * callers must put the arguments in the right places.
     */
    public AddressCallback(Object obj, Object obj2, int kind) {
        this.kind = kind;
        this.owner = obj;
        this.data = obj2;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.kind) {
            case 0:
                Address address = (Address) p1;
                MainActivity activity = (MainActivity) this.owner;
                // The place name derived from the address; a null name or one equal to the old
                // label leaves everything unchanged.
                String label = EventHelper.pickCityName(activity, address);
                if (label != null) {
                    String oldLabel = (String) this.data;
                    if (!label.equals(oldLabel)) {
                        boolean changed = false;
                        // Each of the three stored places is relabelled only if it still carries
                        // the old label; only the home label is also written to preferences under
                        // "here".
                        if (Intrinsics.areEqual(activity.herePlace, oldLabel)) {
                            activity.herePlace = label;
                            activity.getPrefs().edit().putString("here", label).apply();
                            changed = true;
                        }
                        LocationMatch pendingTrip = activity.pendingTrip;
                        if (pendingTrip != null && Intrinsics.areEqual(pendingTrip.name, oldLabel)) {
                            // A new LocationMatch keeps the old coordinates and changes only the
                            // name.
                            activity.pendingTrip = new LocationMatch(pendingTrip.lat, pendingTrip.lon, label);
                            changed = true;
                        }
                        LocationMatch pc = activity.previousCountry;
                        if (pc != null && Intrinsics.areEqual(pc.name, oldLabel)) {
                            activity.previousCountry = new LocationMatch(pc.lat, pc.lon, label);
                            changed = true;
                        }
                        // Redraws only when something was renamed and no detail view is open.
                        if (changed && activity.selectedDetail == null) {
                            AppUtils.renderScreen(activity, null);
                        }
                    }
                }
                return Unit.INSTANCE;
            case 1:
                Address address2 = (Address) p1;
                final ValueCallback callback = (ValueCallback) this.data;
                ((MainActivity) this.owner).mainHandler.post(new DispatchTask(callback, address2, 4));
                return Unit.INSTANCE;
            case 2:
                String it = (String) p1;
                Intrinsics.checkNotNullParameter(it, "it");
                EventHelper.renderPlaces((MainActivity) this.owner, (LinearLayout) this.data);
                return Unit.INSTANCE;
            case 3:
                Address address3 = (Address) p1;
                ResultErrorCallback resultCallback = (ResultErrorCallback) this.owner;
                if (address3 == null || !address3.hasLatitude()) {
                    // A null address or one without latitude gives null coordinates and a message
                    // such as "Berlin wurde nicht gefunden." built from the city's name.
                    resultCallback.deliver(null, EventHelper.formatText("{0} wurde nicht gefunden.", ((City) this.data).name));
                } else {
                    // On success the coordinates come as a two-element array in the order
                    // latitude, longitude, with an empty message.
                    resultCallback.deliver(new double[]{address3.getLatitude(), address3.getLongitude()}, "");
                }
                return Unit.INSTANCE;
            case 4:
                Pair entry = (Pair) p1;
                Intrinsics.checkNotNullParameter(entry, "it");
                AppEntry entryItem = (AppEntry) entry.first;
                ((MainActivity) this.owner).getClass();
                String entryName = MainActivity.nameOf(entryItem);
                // Sort key for an entry: its position in the ordered name list, or 999 if absent.
                // With the list ["A", "B"], entry "B" gets 1 and "C" gets 999, so unlisted entries
                // sort after listed ones.
                int index = ((ArrayList) this.data).indexOf(entryName);
                return Integer.valueOf(index < 0 ? 999 : index);
            default:
                String catId = (String) p1;
                Intrinsics.checkNotNullParameter(catId, "s");
                Trip trip = (Trip) this.data;
                // A new item is added to the trip's pack list with the given category and false as
                // its second argument. The trip is then marked updated and the screen is redrawn.
                trip.items.add(new PackItem(catId, false));
                TripStore.INSTANCE.markUpdated((MainActivity) this.owner, trip);
                AppUtils.renderScreen((MainActivity) this.owner, null);
                return Unit.INSTANCE;
        }
    }
}
