/*
 * Two-argument callback whose work is chosen by kind. Kind 0 handles a server reply carrying a
 * name, kind 1 sets a stop's dates, and kind 2 opens a date picker for adding a route stop after
 * the last segment. Any other kind creates a new trip from a chosen start and end. first and
 * second hold each kind's own objects, and every branch returns Unit.INSTANCE.
 */
package app.ui;

import core.Unit;
import arrays.Intrinsics;
import arrays.ObjectHolder;
import collections.CollectionUtil;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import functions.ActionCallback;
import functions.BiCallback;
import org.json.JSONObject;
import regex.StringUtils;

public final class TripActionCallback implements BiCallback {
    public final int kind;
    public final Object first;
    public final Object second;
    public final MainActivity ctx;

    public TripActionCallback(Object first, Object second, MainActivity ctx, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.ctx = ctx;
    }

    /**
     * Same fields as the other constructor, with the parameters in a different order.
     */
    public TripActionCallback(Object first, MainActivity ctx, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.ctx = ctx;
        this.second = second;
    }

    @Override
    public final Object apply(Object p1, Object p2) {
        try {
            switch (this.kind) {
                case 0: {
                    int status = (Integer) p1;
                    JSONObject json = (JSONObject) p2;
                    Intrinsics.checkNotNullParameter(json, "j");
                    // Only status 200 counts as success. The reply's name (optString gives an
                    // empty string when it is absent) is written into first, then the callback
                    // held in second runs. That holder must already be filled, or an
                    // uninitialized-property exception is thrown.
                    if (status == 200) {
                        String name = json.optString("name");
                        ((JSONObject) this.first).put("name", name);
                        Object renderBottom = ((ObjectHolder) this.second).element;
                        if (renderBottom == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("renderBottom");
                            throw null;
                        }
                        ((ActionCallback) renderBottom).onMoved();
                    } else {
                        EventHelper.showServerError(this.ctx, json);
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    String a = (String) p1;
                    String b = (String) p2;
                    Intrinsics.checkNotNullParameter(a, "a");
                    Intrinsics.checkNotNullParameter(b, "b");
                    Stop stop = (Stop) this.first;
                    // The new dates are stored on the stop before the trip is marked updated and
                    // the screen re-rendered, so both steps see them.
                    stop.start = a;
                    stop.end = b;
                    Trip trip = (Trip) this.second;
                    MainActivity activity = this.ctx;
                    TripStore.INSTANCE.markUpdated(activity, trip);
                    AppUtils.renderScreen(activity, null);
                    return Unit.INSTANCE;
                }
                case 2: {
                    Country co = (Country) p1;
                    City ci = (City) p2;
                    Intrinsics.checkNotNullParameter(co, "co");
                    final Trip base = (Trip) this.first;
                    Stop last = (Stop) CollectionUtil.last(base.segments());
                    // The picker opens at the last segment's end date, falling back to its start
                    // when the end is blank. The city is not null-checked and may be null.
                    // AddRouteAction also receives second as the callback to run afterwards.
                    String endDate = StringUtils.isBlank(last.end) ? last.start : last.end;
                    AppUtils.showDatePicker(this.ctx, endDate, "", new AddRouteAction(base, co, ci, this.ctx, (ActionCallback) this.second));
                    return Unit.INSTANCE;
                }
                default: {
                    String a = (String) p1;
                    String b = (String) p2;
                    Intrinsics.checkNotNullParameter(a, "s");
                    Intrinsics.checkNotNullParameter(b, "e");
                    final String newTripId = TripStore.newTripId();
                    City city = (City) this.second;
                    // The new trip gets a fresh id, first's country code, the city name when
                    // second is non-null, the chosen start and end dates, empty collections and
                    // the current time.
                    final Trip t = new Trip(newTripId, ((Country) this.first).code,
                            city != null ? city.name : null, a, b,
                            new LinkedHashSet(), false, "", System.currentTimeMillis(),
                            new ArrayList(), "", new ArrayList(), new ArrayList(), null, null);
                    TripStore.INSTANCE.add(this.ctx, t);
                    // Pending work is cancelled and the Trips tab with the new trip selected is
                    // set before re-rendering, so the redraw shows it. The added-trip dialog opens
                    // last.
                    EventHelper.cancelPending(this.ctx);
                    this.ctx.selectedDetail = null;
                    this.ctx.tab = MainTab.TRIPS;
                    this.ctx.selectedTrip = newTripId;
                    AppUtils.renderScreen(this.ctx, null);
                    AppUtils.showTripAddedDialog(this.ctx, t, true);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Every branch's errors pass through here; the leading throw only ends the statement,
            // since sneakyThrow itself never returns.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, and the cast is erased at runtime.
        // The original throwable object is therefore what gets thrown.
        throw (T) thrown;
    }
}
