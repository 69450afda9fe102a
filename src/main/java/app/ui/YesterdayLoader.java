/*
 * Fetches the previous day's record for a number off the UI thread and hands the result back to
 * the UI thread. run() sends a GET to "gestern" through ApiClient, with the URL-encoded number and
 * a timestamp one day earlier. It then always posts a FlightRunnable through the host activity's
 * handler, carrying the shared flag, both points, the plan item and the text view.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;

import a.Pair;
import m.BoolRef;

import java.net.URLEncoder;

public final class YesterdayLoader implements Runnable {
    public final Context context;
    public final String number;
    public final long time;
    public final HostActivity activity;
    public final BoolRef flag;
    public final GeoPoint point;
    public final PlanItem planItem;
    public final TextView textView;
    public final GeoPoint secondPoint;

    public YesterdayLoader(Context context, String number, long time, HostActivity hostActivity, BoolRef boolRef, GeoPoint geoPoint, PlanItem planItem, TextView textView, GeoPoint geoPoint2) {
        this.context = context;
        this.number = number;
        this.time = time;
        this.activity = hostActivity;
        this.flag = boolRef;
        this.point = geoPoint;
        this.planItem = planItem;
        this.textView = textView;
        this.secondPoint = geoPoint2;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String number = this.number;
        long time = this.time;
        Pair pair = null;
        try {
            ApiClient apiClient = ApiClient.INSTANCE;
            // The um parameter is time minus 86,400,000 ms (24 hours); for example, time
            // 1,000,000,000 becomes 913,600,000. Any exception, including an encoding failure,
            // leaves pair null.
            pair = apiClient.request(context, "GET", "gestern?nr=" + URLEncoder.encode(number, "UTF-8") + "&um=" + (time - 86400000L), null);
        } catch (Exception unused) {
        }
        HostActivity hostActivity = this.activity;
        // This is posted even when the request failed, so FlightRunnable receives a null pair in
        // that case.
        hostActivity.handler.post(new FlightRunnable(this.flag, pair, this.point, this.planItem, this.textView, this.secondPoint));
    }
}
