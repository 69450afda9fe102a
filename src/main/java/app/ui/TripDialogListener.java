/*
 * Runs one of several trip actions from a dialog tap, chosen by the action code fixed at
 * construction: open, edit menu, delete, add a station, import, or upload. Each action works on
 * the one Trip given to the constructor and ends by changing the activity's state or starting a
 * picker. The edit menu's delete entry opens a confirmation whose button is another instance of
 * this listener with action 2.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import b.o;

import ui.DialogButtons;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

public final class TripDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Trip trip;

    public TripDialogListener(MainActivity activity, Trip trip, int action) {
        this.action = action;
        this.activity = activity;
        this.trip = trip;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            // Switches to the trips tab with this trip selected and any detail view cleared, then
            // redraws.
            case 0:
                EventHelper.resetScreen(activity);
                activity.selectedDetail = null;
                activity.tab = Screen.TRIPS;
                activity.selectedTrip = trip.tripId;
                AppUtils.render(activity, null);
                return;
            case 1:
                // The list index picks the edit: 0 picks new dates starting from the current ones,
                // 1 closes or reopens the trip, and 2 asks before deleting. Other indexes do
                // nothing.
                if (i == 0) {
                    AppUtils.pickDates(activity, trip.startDate, trip.endDate, new TripEditCallback(trip, activity, 1));
                    return;
                }
                if (i == 1) {
                    // The flag passed is u.i_2.F of the trip's closedDate.
                    AppUtils.closeTrip(activity, trip, u.i_2.F(trip.closedDate));
                    return;
                }
                if (i == 2) {
                    // The warning about shared links is added only when the trip has a shared link
                    // or a view link.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(EventHelper.formatText("Reise löschen?")).setMessage(EventHelper.formatText("Die Reise und deine Häkchen dafür werden gelöscht. Deine Konten und Notizen bei den Apps bleiben.") + ((trip.shared != null || trip.viewLink != null) ? "\n\n" + EventHelper.formatText("Geteilte Links werden dabei gelöscht, beim gemeinsamen Planen trittst du aus.") : "")).setPositiveButton(EventHelper.formatText("Löschen"), new TripDialogListener(activity, trip, 2));
                    DialogButtons.setNegativeButton("Abbrechen", new Object[0], builder, null);
                    return;
                }
                return;
            case 2: {
                HashSet running = TripSharing.running;
                ShareLink shared = trip.shared;
                String sharedId = shared != null ? shared.id : null;
                ShareLink viewLink = trip.viewLink;
                // The ids of the shared and view links are collected. If the list is not empty, a
                // BackgroundJob in mode 7 is started on the network executor with the application
                // context.
                ArrayList ids = b.j_2.w(new String[]{sharedId, viewLink != null ? viewLink.id : null});
                if (!ids.isEmpty()) {
                    Context applicationContext = activity.getApplicationContext();
                    BackgroundExecutors.networkExecutor.execute(new BackgroundJob(ids, applicationContext, 7));
                }
                TripStore store = TripStore.INSTANCE;
                String tripId = trip.tripId;
                // The trip is removed and the store is saved while holding the store's lock, so
                // other synchronized store calls do not run in between.
                synchronized (store) {
                    o.C(TripStore.trips, new ItemFilter(6, tripId));
                    store.save(activity);
                }
                // Clears the selection only if it pointed at the deleted trip, so the redraw does
                // not select a trip that no longer exists.
                if (Objects.equals(activity.selectedTrip, trip.tripId)) {
                    activity.selectedTrip = null;
                }
                AppUtils.render(activity, null);
                return;
            }
            case 3: {
                NextStationCallback callback = new NextStationCallback(activity, trip, 3);
                // Asks for the next station. The ActionCallback receives the NextStationCallback
                // to pass the chosen station on.
                AppUtils.pickStation(activity, EventHelper.formatText("Nächste Station"), new ActionCallback(trip, activity, callback, 2));
                return;
            }
            case 4:
                // Adds the trip to the store and opens it, showing the archived list when the trip
                // is closed.
                TripStore.INSTANCE.add(activity, trip);
                EventHelper.resetScreen(activity);
                activity.selectedDetail = null;
                activity.tab = Screen.TRIPS;
                activity.tripsArchived = trip.isClosed();
                activity.selectedTrip = trip.tripId;
                AppUtils.render(activity, null);
                EventHelper.showMessage(activity, EventHelper.formatText("Reise übernommen"));
                return;
            // Action 5 and every other code upload the trip with the flag true.
            case 5:
                TripSharing.uploadTrip(activity, trip, true);
                return;
            default:
                TripSharing.uploadTrip(activity, trip, true);
                return;
        }
    }
}
