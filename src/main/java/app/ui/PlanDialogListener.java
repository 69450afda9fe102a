/*
 * Handles item clicks in two trip-sharing choice dialogs, with the mode fixed by constructor
 * argument order. In mode 0, item 0 shares the read-only link as "lesen" and any other item
 * uploads the trip. In mode 1, item 0 shares the planning link as "planen" when it is not blank,
 * and otherwise falls through to item 1. Item 1 runs a background task on the trip's shared info.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.text.StringsKt;

public final class PlanDialogListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final MainActivity activity;
	public final Trip state;
	public final ShareInfo booking;
public PlanDialogListener(MainActivity activity, Trip state, ShareInfo booking) { this.mode = 0; this.activity = activity; this.state = state; this.booking = booking; } public PlanDialogListener(ShareInfo booking, MainActivity activity, Trip state) { this.mode = 1; this.booking = booking; this.activity = activity; this.state = state; }
	@Override public final void onClick(DialogInterface d, int w) {
		switch (this.mode) {
		case 0: {
			// Every index other than 0, not only 1, uploads the trip.
			MainActivity act = this.activity; Trip s = this.state; if (w == 0) TripSharing.shareTrip(act, s, "lesen", this.booking.link); else TripSharing.uploadTrip(act, s, false);
			return;
		}
		default: {
			Trip s = this.state; MainActivity act = this.activity; switch (w) {
						case 0:
							ShareInfo booking = this.booking;
							// A blank link falls through to case 1 and is treated as though item 1
							// were picked.
							if (!StringsKt.isBlank(booking.link)) {
								TripSharing.shareTrip(act, s, "planen", booking.link);
								break;
							}
							//$FALL-THROUGH$
						case 1:
							ShareInfo h = s.shared;
							// Without shared info nothing happens; the task receives the
							// application context as well as the activity.
							if (h != null) {
								Context appContext = act.getApplicationContext();
								Background.executor.execute(new BackgroundTask(appContext, h, act, s, 10));
							}
							break;
						// Asks for confirmation before ending shared planning; the positive button
						// hands the trip to a TripDialogListener with 6. Indices above 2 are
						// ignored.
						case 2:
							AlertDialog.Builder builder = new AlertDialog.Builder(act).setTitle(EventHelper.formatText("Gemeinsames Planen beenden?"))
							.setMessage(EventHelper.formatText("Die Mitreisenden behalten ihre Kopie, Änderungen gleichen sich aber nicht mehr ab."))
							.setPositiveButton(EventHelper.formatText("Beenden"), new TripDialogListener(act, s, 6));
							m.d_2.f("Abbrechen", new Object[0], builder, null);
							break;
						}
			return;
		}
		}
	}
}
