/*
 * Static helpers that tie local trips to server-side shares: importing a shared trip file after
 * confirmation, creating, deleting and opening share links, and pushing shared trips. Server
 * operations first pass through requireAccount, which shows a login prompt and returns true when
 * the user is signed out, so the caller stops. Network work goes to
 * BackgroundExecutors.networkExecutor with the application context, while export JSON is built on
 * the calling thread. refreshSharedTrips throttles through the static inFlight, lastSync and
 * changed collections, which live as long as the class.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

public abstract class TripSharing {
    /**
     * inFlight holds trip ids with a sync running. lastSync maps a trip id to the millisecond time
     * its last sync started. changed keeps, in insertion order, the ids that were forced while
     * busy.
     */
    public static final HashSet inFlight = new HashSet();
    public static final HashMap lastSync = new HashMap();
    public static final LinkedHashSet changed = new LinkedHashSet();
    public static final HashSet pending = new HashSet();
    public static final HashMap cache = new HashMap();

    public static final void importTrip(MainActivity mainActivity, JSONObject reise) {
        try {
            TripStore tripStore = TripStore.INSTANCE;
            // Round-tripping through toString gives a separate object, so the caller's JSON keeps
            // its id while the import gets a new one from newTripId.
            JSONObject json = new JSONObject(reise.toString()).put("id", TripStore.newTripId());
            Trip trip = TripStore.parseTrip(json);
            // A null result from parseTrip means the file is not a trip; a toast explains this and
            // the method stops.
            if (trip == null) {
                EventHelper.showToast(mainActivity, EventHelper.formatText("Diese Datei ist keine geteilte Reise."));
                return;
            }
            trip.updatedAt = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder(AppUtils.joinWithArrows(mainActivity, trip));
            String summary = TripStore.summary(trip);
            if (u.i_2.F(summary)) {
                summary = null;
            }
            if (summary != null) {
                sb.append("\n");
                sb.append(summary);
            }
            List plan = trip.plan;
            if (!plan.isEmpty()) {
                sb.append("\n");
                sb.append(EventHelper.formatText("{0} Einträge im Reiseplan", Integer.valueOf(plan.size())));
            }
            // The confirmation text lists the route, the summary if present, the item count if the
            // plan is non-empty, and a note that later changes by the sender do not carry over.
            sb.append("\n\n").append(EventHelper.formatText("Die Reise wird als eigene Kopie gespeichert. Spätere Änderungen der anderen Person kommen nicht automatisch mit."));
            // Accepting is handled by TripDialogListener with code 4; the builder is passed with
            // the cancel label to m.d_2.f.
            m.d_2.f("Abbrechen", new Object[0], new AlertDialog.Builder(mainActivity).setTitle(EventHelper.formatText("Reise übernehmen?")).setMessage(sb.toString()).setPositiveButton(EventHelper.formatText("Übernehmen"), new TripDialogListener(mainActivity, trip, 4)), null);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void createShareLink(MainActivity mainActivity, Trip trip, String mode, boolean withRefs) {
        // Mode planen gets the joint-planning explanation and any other mode gets the view-link
        // one. A true result means the login prompt is showing, so nothing is sent.
        if (requireAccount(mainActivity, mode.equals("planen") ? EventHelper.formatText("Zum gemeinsamen Planen brauchen alle ein Konto, damit nur eingeladene Personen die Reise ändern können.") : EventHelper.formatText("Für einen Link wird die Reise auf unserem Server gespeichert, dafür brauchst du ein Konto. So kannst du den Link auch jederzeit wieder löschen."), null)) {
            return;
        }
        // The export is built here from withRefs before the toast and the hand-off to ShareTask.
        JSONObject exportJson = EventHelper.toExportJson(trip, withRefs);
        EventHelper.showToast(mainActivity, EventHelper.formatText("Einen Moment …"));
        Context applicationContext = mainActivity.getApplicationContext();
        BackgroundExecutors.networkExecutor.execute(new ShareTask(applicationContext, mode, exportJson, mainActivity, withRefs, trip));
    }

    /**
     * Queues a LinkDeleter for the planning share when isPlan is true and for the view link
     * otherwise; it does nothing when that share is absent.
     */
    public static final void uploadTrip(MainActivity activity, Trip trip, boolean isPlan) {
        ShareInfo shareInfo;
        if (isPlan) {
            shareInfo = trip.shared;
        } else {
            shareInfo = trip.viewLink;
        }
        if (shareInfo == null) {
            return;
        }
        Context applicationContext = activity.getApplicationContext();
        BackgroundExecutors.networkExecutor.execute(new LinkDeleter(applicationContext, shareInfo, activity, isPlan, trip));
    }

    public static final void openSharedTrip(MainActivity mainActivity, String id, String key) {
        Trip trip;
        // Looks for a local trip whose planning share id and the given id satisfy m.g_2.a; a trip
        // without a planning share contributes a null id.
        Iterator it = TripStore.INSTANCE.allTrips().iterator();
        while (true) {
            if (!it.hasNext()) {
                trip = null;
                break;
            }
            trip = (Trip) it.next();
            ShareInfo shareInfo = trip.shared;
            if (m.g_2.a(shareInfo != null ? shareInfo.id : null, id)) {
                break;
            }
        }
        // When a local trip matches, no network call is made: cancelPending runs, the detail is
        // cleared and the Trips tab opens on that trip.
        if (trip != null) {
            EventHelper.cancelPending(mainActivity);
            mainActivity.selectedDetail = null;
            mainActivity.tab = MainTab.TRIPS;
            mainActivity.selectedTrip = trip.tripId;
            AppUtils.renderScreen(mainActivity, null);
            return;
        }
        // When signed out, the prompt receives a DeferredAction built from id and key with code 6.
        // Otherwise TripLoader is queued with the same id and key.
        if (requireAccount(mainActivity, EventHelper.formatText("Zum gemeinsamen Planen brauchst du ein Konto, damit nur eingeladene Personen die Reise ändern können."), new DeferredAction(mainActivity, id, key, 6))) {
            return;
        }
        Context applicationContext = mainActivity.getApplicationContext();
        BackgroundExecutors.networkExecutor.execute(new TripLoader(applicationContext, id, key, mainActivity, 1));
    }

    /**
     * Returns false when signed in. Otherwise it appends a note about the free account to text,
     * shows a login dialog whose positive button runs ChoiceClickListener 7 with actionCallback,
     * and returns true.
     */
    public static final boolean requireAccount(MainActivity mainActivity, String text, l.a_2 actionCallback) {
        if (AccountSync.isLoggedIn(mainActivity)) {
            return false;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        builder.append("\n\n");
        builder.append(EventHelper.formatText("Das Konto ist kostenlos, Anmeldung mit Passkey oder Google."));
        m.d_2.f("Abbrechen", new Object[0], new AlertDialog.Builder(mainActivity).setTitle(EventHelper.formatText("Konto nötig")).setMessage(builder.toString()).setPositiveButton(EventHelper.formatText("Anmelden"), new ChoiceClickListener(7, actionCallback, mainActivity)), null);
        return true;
    }

    public static final LinearLayout createTripRow(MainActivity mainActivity, String text, String subtitle, String iconSvg, l.a_2 actionCallback) {
        LinearLayout linearLayout = AppUtils.createRow(mainActivity);
        linearLayout.setGravity(16);
        linearLayout.setPadding(AppUtils.dpToPx(mainActivity, 4), AppUtils.dpToPx(mainActivity, 10), AppUtils.dpToPx(mainActivity, 4), AppUtils.dpToPx(mainActivity, 10));
        // text is shown at 22sp in the leading slot. subtitle and iconSvg stack in the column
        // beside it, with iconSvg in the secondary text colour.
        linearLayout.addView(AppUtils.createTextView(mainActivity, text, 22.0f, mainActivity.getStyles().text, false), AppUtils.marginParams(mainActivity, -2, 0, 0, 0, 12, 0, 46));
        ViewGroup verticalLayout = AppUtils.createVerticalLayout(mainActivity);
        verticalLayout.addView(AppUtils.createTextView(mainActivity, subtitle, 15.0f, mainActivity.getStyles().text, true));
        verticalLayout.addView(AppUtils.createTextView(mainActivity, iconSvg, 12.5f, mainActivity.getStyles().textSecondary, false), AppUtils.marginParams(mainActivity, 0, 0, 0, 2, 0, 0, 55));
        // Width 0 with weight 1 makes the column take all the remaining row width.
        linearLayout.addView(verticalLayout, new LinearLayout.LayoutParams(0, -2, 1.0f));
        linearLayout.setClickable(true);
        linearLayout.setFocusable(true);
        linearLayout.setBackgroundResource(android.R.drawable.list_selector_background);
        // The whole row is clickable, with the list selector as feedback, and clicks reach
        // actionCallback through InvokeClickListener.
        linearLayout.setOnClickListener(new InvokeClickListener(actionCallback, 4));
        return linearLayout;
    }

    public static final void shareTrip(MainActivity mainActivity, Trip trip, String mode, String url) {
        // Mode planen uses the invitation wording and any other mode the plan wording; both embed
        // the route and the url.
        String text = mode.equals("planen") ? EventHelper.formatText("Plan die Reise {0} mit mir in LocalAppFinder: {1}", AppUtils.joinWithArrows(mainActivity, trip), url) : EventHelper.formatText("Mein Reiseplan {0}: {1}", AppUtils.joinWithArrows(mainActivity, trip), url);
        Intent intent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", text).putExtra("android.intent.extra.SUBJECT", AppUtils.joinWithArrows(mainActivity, trip));
        try {
            mainActivity.startActivity(Intent.createChooser(intent, mode.equals("planen") ? EventHelper.formatText("Einladung senden") : EventHelper.formatText("Link senden")));
        } catch (Exception e) {
            EventHelper.showToast(mainActivity, EventHelper.formatText("Teilen ist hier nicht möglich"));
        }
    }

    /**
     * A null tripId covers every trip that has a planning share or a view link; a given id limits
     * the refresh to that trip.
     */
    public static final void refreshSharedTrips(String tripId, MainActivity mainActivity, boolean force) {
        if (!AccountSync.isLoggedIn(mainActivity)) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        for (Trip trip : (List<Trip>) TripStore.INSTANCE.allTrips()) {
            // && binds before ||, so a trip is skipped when it is not the requested one or has
            // neither kind of share.
            if (tripId != null && !m.g_2.a(trip.tripId, tripId) || trip.shared == null && trip.viewLink == null) {
                continue;
            }
            String id = trip.tripId;
            // A trip that is already syncing is skipped; when forced, its id is recorded in
            // changed.
            if (inFlight.contains(id)) {
                if (force) {
                    changed.add(id);
                }
                continue;
            }
            if (!force) {
                // For example, a last sync at 100000 with now at 115000 gives a gap of 15000, so
                // the trip is skipped. With no entry, the gap is measured from 0.
                Long last = (Long) lastSync.get(id);
                // sync each trip at most every 20 seconds unless forced
                if (currentTimeMillis - (last != null ? last.longValue() : 0L) < 20000L) {
                    continue;
                }
            }
            // The time and the in-flight mark are set before the task is queued, so repeat calls
            // in the meantime skip this trip.
            lastSync.put(id, currentTimeMillis);
            inFlight.add(id);
            ShareInfo shared = trip.shared;
            ShareInfo planShare = shared != null ? ShareInfo.copy(shared) : null;
            ShareInfo viewLink = trip.viewLink;
            ShareInfo viewShare;
            // A view link is synced only when it is the user's own, while a planning share is
            // synced either way.
            if (viewLink != null && viewLink.own) {
                viewShare = ShareInfo.copy(viewLink);
            } else {
                viewShare = null;
            }
            // Each share gets its own export, built with that share's hasRefs; an absent share
            // gets a null state.
            JSONObject planState = planShare != null ? EventHelper.toExportJson(trip, planShare.hasRefs) : null;
            JSONObject viewState = viewShare != null ? EventHelper.toExportJson(trip, viewShare.hasRefs) : null;
            Context applicationContext = mainActivity.getApplicationContext();
            BackgroundExecutors.networkExecutor.execute(new ShareSyncTask(planShare, planState, applicationContext, viewShare, viewState, mainActivity, trip));
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
