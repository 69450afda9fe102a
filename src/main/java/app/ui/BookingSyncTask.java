/*
 * Decides, when called, whether flight data for a booking should be fetched, refreshed or just
 * shown. In sync mode it starts a FlightFetchTask on Background.executor when there is a code or
 * at least one entry. Otherwise it starts a FlightRefreshTask for the entries. When there is
 * nothing to load, it updates the status views directly. The shared loadFlag is set before the
 * task is dispatched, so a repeated call while it is still true starts nothing new.
 */
package app.ui;

import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import a.Unit;
import l.Task;
import m.BoolRef;
import m.Holder;

public final class BookingSyncTask implements Task {
    /**
     * Only its value at call time matters: true selects the fetch path and false selects the
     * refresh path.
     */
    public final BoolRef syncFlag;
    public final BoolRef loadFlag;
    /**
     * Read only in sync mode; in refresh mode a non-null code with empty entries still ends in a
     * direct view update.
     */
    public final String code;
    public final List entries;
    public final HostActivity store;
    public final Context context;
    public final BoolRef doneFlag;
    public final TextView statusView;
    public final TextView infoView;
    public final TextView countView;
    public final PlanItem resultHolder;
    public final GeoPoint pageA;
    public final GeoPoint pageB;
    public final BoolRef cancelFlag;
    public final WebView webView;
    public final Holder callback;
    public final BoolRef lockFlag;

    public BookingSyncTask(BoolRef syncFlag, BoolRef loadFlag, String code, List entries, HostActivity store, Context context, BoolRef doneFlag, TextView statusView, TextView infoView, TextView countView, PlanItem resultHolder, GeoPoint pageA, GeoPoint pageB, BoolRef cancelFlag, WebView webView, Holder callback, BoolRef lockFlag) {
        this.syncFlag = syncFlag;
        this.loadFlag = loadFlag;
        this.code = code;
        this.entries = entries;
        this.store = store;
        this.context = context;
        this.doneFlag = doneFlag;
        this.statusView = statusView;
        this.infoView = infoView;
        this.countView = countView;
        this.resultHolder = resultHolder;
        this.pageA = pageA;
        this.pageB = pageB;
        this.cancelFlag = cancelFlag;
        this.webView = webView;
        this.callback = callback;
        this.lockFlag = lockFlag;
    }

    @Override
    public final Object call() {
        boolean sync = this.syncFlag.value;
        BoolRef load = this.loadFlag;
        List entries = this.entries;
        BoolRef done = this.doneFlag;
        TextView statusView = this.statusView;
        TextView infoView = this.infoView;
        TextView countView = this.countView;
        PlanItem leg = this.resultHolder;
        BoolRef clip = this.cancelFlag;
        GeoPoint geoA = this.pageA;
        GeoPoint geoB = this.pageB;
        WebView webView = this.webView;
        Holder first = this.callback;
        HostActivity cx = this.store;

        if (sync) {
            // Example: with sync on, loadFlag false, code null and one entry, the fetch starts;
            // with loadFlag already true, nothing happens at all.
            if (!load.value && (code != null || !entries.isEmpty())) {
                load.value = true;
                Background.executor.execute(new FlightFetchTask(context, code, entries, cx, load, done, statusView, infoView, countView, leg,
                        geoA, geoB, clip, webView, first, lockFlag));
            } else if (code == null && entries.isEmpty()) {
                // Reached only when there is no code and no entry, so the views are shown from the
                // empty list without any background work.
                EventUtils.updateFlightStatusViews(leg, geoA, geoB, statusView, infoView, countView, entries, clip, webView, first, null, false);
            }
        } else if (!load.value && !entries.isEmpty()) {
            load.value = true;
            Background.executor.execute(new FlightRefreshTask(entries, cx, load, done, leg, geoA, geoB, statusView, infoView, countView, clip, webView, first));
        } else if (entries.isEmpty()) {
            EventUtils.updateFlightStatusViews(leg, geoA, geoB, statusView, infoView, countView, entries, clip, webView, first, null, false);
        }
        return Unit.INSTANCE;
    }
}
