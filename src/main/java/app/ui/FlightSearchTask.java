/*
 * A Task with three kinds. Kind 0 opens a full-screen connection view with status texts, a
 * connection list, a refresh button and a source link, then starts periodic refreshing. Kind 1
 * opens the entry editor, and any other kind asks to confirm deletion. In kind 0, ChatComposer,
 * RefreshRunnable and DismissHandler share the active and closed flags and the holder, and the
 * dismiss handler also receives a PollTask for the trip.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import a.Unit;
import l.Task;
import m.BoolRef;
import m.Checks;
import m.Holder;
import m.ViewUtils;

public final class FlightSearchTask implements Task {
    public final HostActivity activity;
    public final Trip owner;
    public final int kind;
    public final PlanItem flight;

    public FlightSearchTask(HostActivity activity, Trip owner, PlanItem flight, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.owner = owner;
        this.flight = flight;
    }

    /**
     * Always builds kind 0; note the argument order flight before owner, which differs from the
     * four-argument constructor.
     */
    public FlightSearchTask(HostActivity activity, PlanItem flight, Trip owner) {
        this.kind = 0;
        this.activity = activity;
        this.flight = flight;
        this.owner = owner;
    }

    @Override
    public Object run() {
        switch (this.kind) {
            case 0: {
                final Trip owner = this.owner;
                final HostActivity activity;
                // pollBookings is built up front but used only by the dismiss handler below.
                final PollTask pollBookings = new PollTask(activity = this.activity, owner, 0);
                Checks.checkNotNullParameter(activity, "<this>");
                final PlanItem flight = this.flight;

                // closed starts false and is shared by ChatComposer and DismissHandler.
                final BoolRef closed = new BoolRef();
                final Dialog dlg = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
                final LinearLayout outer = TripLayouts.createColumn(activity);
                outer.setBackgroundColor(activity.palette().background);
                final LinearLayout hdr = TripLayouts.createRow(activity);
                hdr.setGravity(16);
                hdr.setPadding(
                        TripLayouts.dpToPx(activity, 16),
                        TripLayouts.dpToPx(activity, 10),
                        TripLayouts.dpToPx(activity, 12),
                        TripLayouts.dpToPx(activity, 6)
                );
                final TextView tit = TripLayouts.createTextView(activity, "\uD83D\uDE86 ".concat(TripLayouts.buildSubtitle(flight)), 16.0f, activity.palette().textPrimary, true);
                tit.setMaxLines(2);
                hdr.addView(tit, new LinearLayout.LayoutParams(0, -2, 1.0f));
                final TextView closeBtn = ButtonFactory.createButton(activity, EventUtils.translate("Schlie\u00DFen"), true, new DialogCloser(dlg, 5));
                hdr.addView(closeBtn, TripLayouts.makeLayoutParams(activity, -2, 0, 0, 0, 0, 0, 0x3E));
                outer.addView(hdr);
                final LinearLayout box = TripLayouts.createColumn(activity);
                box.setPadding(
                        TripLayouts.dpToPx(activity, 16),
                        TripLayouts.dpToPx(activity, 4),
                        TripLayouts.dpToPx(activity, 16),
                        TripLayouts.dpToPx(activity, 16)
                );
                final TextView statusLbl = TripLayouts.createTextView(activity, EventUtils.translate("Suche \u2026"), 18.0f, activity.palette().textPrimary, true);
                final TextView statusDet = TripLayouts.createTextView(activity, "", 15.0f, activity.palette().textPrimary, true);
                final TextView metaDet = TripLayouts.createTextView(activity, "", 13.0f, activity.palette().textSecondary, false);
                final LinearLayout connRow = TripLayouts.createColumn(activity);
                box.addView(statusLbl);
                box.addView(statusDet, TripLayouts.makeLayoutParams(activity, 0, 0, 0, 4, 0, 0, 0x37));
                box.addView(metaDet, TripLayouts.makeLayoutParams(activity, 0, 0, 0, 4, 0, 0, 0x37));
                box.addView(connRow, TripLayouts.makeLayoutParams(activity, 0, 0, 0, 10, 0, 0, 0x37));
                // Empty when the refresh button is built; the ChatComposer is stored in it further
                // down, before anything can run.
                final Holder holder = new Holder();
                final TextView refreshBtn = ButtonFactory.createButton(activity, EventUtils.translate("\uD83D\uDD04 Aktualisieren"), false, new Refresher(holder, 1));
                box.addView(refreshBtn, TripLayouts.makeLayoutParams(activity, -2, 0, 0, 10, 0, 0, 0x36));
                final TextView attrLink = TripLayouts.createTextView(activity, EventUtils.translate("Daten: Transitous, ohne Gew\u00E4hr.") + " " + EventUtils.translate("Quellen") + " \u2197", 12.0f, activity.palette().textSecondary, false);
                // The attribution line doubles as a link, handled by ActivityClickListener mode 8.
                attrLink.setOnClickListener(new ActivityClickListener(activity, 8));
                box.addView(attrLink, TripLayouts.makeLayoutParams(activity, 0, 0, 0, 10, 0, 0, 0x37));
                final ScrollView sv = new ScrollView(activity);
                sv.addView(box);
                // Height 0 with weight 1 lets the scrolling box take all space below the header.
                outer.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1.0f));

                final BoolRef active = new BoolRef();
                // active must be true before the first refresh is posted; firstCall starts false.
                active.value = true;
                final BoolRef firstCall = new BoolRef();
                final Handler handler = new Handler(Looper.getMainLooper());
                holder.value = new ChatComposer(firstCall, active, flight, statusLbl, activity, connRow, statusDet, metaDet, closed, attrLink);
                final RefreshRunnable refreshRunnable = new RefreshRunnable(active, holder, handler);
                EventUtils.setupFullscreenDialog(dlg, outer, activity.palette().background);
                dlg.setOnDismissListener(new DismissHandler(active, handler, closed, pollBookings, 2));
                dlg.show();
                // Posted after show(), so the first refresh runs as a later main-thread message
                // once the dialog is up.
                handler.post(refreshRunnable);
                return Unit.INSTANCE;
            }
            case 1: {
                final PlanItem flight = this.flight;
                final String kind = flight.kind;
                final Trip owner = this.owner;
                // Passes the item's own kind string and null as the last argument.
                TripLayouts.showEntryDialog(this.activity, owner, flight, kind, null);
                return Unit.INSTANCE;
            }
            default: {
                final HostActivity activity = this.activity;
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(EventUtils.translate("Eintrag l\u00F6schen?"));
                final String deleteLabel = EventUtils.translate("L\u00F6schen");
                final Trip owner = this.owner;
                final PlanItem flight = this.flight;
                // Deletion happens only through the positive button's DialogClickListener, which
                // gets the owner, activity and item.
                ViewUtils.setNegativeButton("Abbrechen", new Object[0], builder.setPositiveButton(deleteLabel, new DialogClickListener(owner, activity, flight, 2)), null);
                return Unit.INSTANCE;
            }
        }
    }
}
