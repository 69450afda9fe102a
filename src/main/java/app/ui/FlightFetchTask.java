/*
 * Fetches flight data for one flight number and a list of codes through ApiClient, then hands the
 * response, together with a large set of views, refs and points, to a FlightPositionTask posted on
 * the activity's handler. The request runs on whichever thread calls run, and the follow-up runs
 * on the handler's thread. The fields only carry state from the constructor into that follow-up
 * task.
 */
package app.ui;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.List;

public final class FlightFetchTask implements Runnable {
    public final Context context;
    public final String flightNumber;
    public final List codes;
    public final HostActivity activity;
    public final Ref.BooleanRef cardA;
    public final Ref.BooleanRef loaderA;
    public final TextView priceView;
    public final TextView detailView;
    public final PlanItem adapter;
    public final TextView statusView;
    public final GeoPoint loaderB;
    public final WebView webView;
    public final Ref.ObjectRef sheet;
    public final GeoPoint firstPoint;
    public final Ref.BooleanRef loaderC;
    public final Ref.BooleanRef loaderD;

    /**
     * Note the argument mapping: loaderP becomes firstPoint and item2 becomes loaderB.
     */
    public FlightFetchTask(Context context, String flghtnr, List cs, HostActivity h, Ref.BooleanRef ok, Ref.BooleanRef loader, TextView view, TextView item, TextView status, PlanItem p, GeoPoint loaderP, GeoPoint item2, Ref.BooleanRef loaderC, WebView wv, Ref.ObjectRef sh, Ref.BooleanRef loaderD) {
        this.context = context;
        this.flightNumber = flghtnr;
        this.codes = cs;
        this.activity = h;
        this.cardA = ok;
        this.loaderA = loader;
        this.priceView = view;
        this.detailView = item;
        this.statusView = status;
        this.adapter = p;
        this.firstPoint = loaderP;
        this.loaderB = item2;
        this.loaderC = loaderC;
        this.webView = wv;
        this.sheet = sh;
        this.loaderD = loaderD;
    }

    @Override
    public final void run() {
        final Context context = this.context;
        String nr = this.flightNumber;
        List cs = this.codes;
        Pair resp = null;
        try {
            ApiClient client = ApiClient.INSTANCE;
            // Both query values are URL-encoded as UTF-8; a null flight number is sent as empty,
            // and the codes are joined with commas and no length limit, so [LH, LX] becomes
            // cs=LH%2CLX.
            String str = "flug?nr=" + URLEncoder.encode(nr != null ? nr : "", "UTF-8") + "&cs=" + URLEncoder.encode(CollectionsKt.joinToString(cs, ",", "", "", -1, "...", null), "UTF-8");
            resp = ApiClient.request(context, "GET", str, null);
        } catch (Exception e2) {
            // a failed request leaves resp null
        }
        // Any request failure leaves the pair null, and the follow-up task is still posted with
        // that null response.
        final Pair pair = resp;
        this.activity.handler.post(new FlightPositionTask(
            this.cardA,
            this.loaderA,
            pair,
            this.priceView,
            this.detailView,
            this.statusView,
            this.adapter,
            this.firstPoint,
            this.loaderB,
            this.codes,
            this.loaderC,
            this.webView,
            this.sheet,
            this.loaderD,
            this.flightNumber));
    }
}
