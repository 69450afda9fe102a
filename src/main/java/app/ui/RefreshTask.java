/*
 * Runnable with two jobs chosen by kind, which depends on the constructor used; the fields are
 * shared slots whose types differ between the two. kind 0 pushes the latest flight position into
 * the status views, while kind 1 fetches the "stand" resource with ApiClient.request and posts the
 * result as a FlightPositionTask to the host's main handler, so the view work happens there.
 */
package app.ui;

import a.Pair;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import m.BoolRef;
import m.Holder;
import m.ResultHolder;
import org.json.JSONObject;

public final class RefreshTask implements Runnable {
    public final int kind;

    public final Object context;
    public final Object activity;
    public final BoolRef loginFlag;
    public final BoolRef doneFlag;
    public final Serializable callback;
    public final TextView titleView;
    public final Object handler;
    public final Object helper;
    public final PlanItem adapter;
    public final GeoPoint dialogHelper;
    public final Object list;
    public final GeoPoint secondaryHelper;
    public final TextView statusView;
    public final ViewGroup container;

    /**
     * kind 1: context is the Context used for the request, list the version text and container the
     * main layout.
     */
    public RefreshTask(Context context, HostActivity activity, BoolRef loginFlag, 
                       BoolRef doneFlag, ResultHolder callback, TextView titleView, 
                       Handler handler, MapController helper, PlanItem adapter, 
                       GeoPoint dialogHelper, String list, GeoPoint secondaryHelper, 
                       TextView statusView, LinearLayout container) {
        this.kind = 1;
        this.context = context;
        this.activity = activity;
        this.loginFlag = loginFlag;
        this.doneFlag = doneFlag;
        this.callback = callback;
        this.titleView = titleView;
        this.handler = handler;
        this.helper = helper;
        this.adapter = adapter;
        this.dialogHelper = dialogHelper;
        this.list = list;
        this.secondaryHelper = secondaryHelper;
        this.statusView = statusView;
        this.container = container;
    }

    /**
     * kind 0: context holds the BoolRef read as icao, activity a BoolRef, container a WebView and
     * handler a Holder, all passed on to updateFlightStatusViews.
     */
    public RefreshTask(BoolRef loginReference, BoolRef doneRef, 
                       Holder formHolder, BoolRef focusRoot, PlanItem listHolder, 
                       GeoPoint recyclerView, GeoPoint offlineIcon, TextView dataVersion, 
                       TextView flightBar, TextView policyNotes, List flagEmoji, 
                       BoolRef isBuiltin, WebView card, Holder nearHolder) {
        this.kind = 0;
        this.loginFlag = loginReference;
        this.doneFlag = doneRef;
        this.callback = formHolder;
        this.context = focusRoot;
        this.adapter = listHolder;
        this.dialogHelper = recyclerView;
        this.secondaryHelper = offlineIcon;
        this.titleView = dataVersion;
        this.statusView = flightBar;
        this.helper = policyNotes;
        this.list = flagEmoji;
        this.activity = isBuiltin;
        this.container = card;
        this.handler = nearHolder;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // loginFlag is always cleared, even when doneFlag is false and nothing else
                // happens.
                loginFlag.value = false;
                if (!doneFlag.value) {
                    return;
                }
                Holder holder = (Holder) callback;
                // The Holder's position is read when the task runs, so the latest value set before
                // then is shown.
                FlightPosition pos = (FlightPosition) holder.value;
                boolean icao = ((BoolRef) context).value;
                EventUtils.updateFlightStatusViews(
                    adapter, dialogHelper, secondaryHelper, titleView,
                    statusView, (TextView) helper, (List) list,
                    (BoolRef) activity, (WebView) container, (Holder) handler,
                    pos, icao
                );
                break;
            default:
                Context ctx = (Context) context;
                JSONObject resultObj = null;
                try {
                    // Only status 200 yields a body; any other status, or any exception from the
                    // request or the casts, leaves resultObj null, and the FlightPositionTask is
                    // posted either way.
                    Pair response = ApiClient.request(ctx, "GET", "stand", null);
                    int statusCode = ((Number) response.first).intValue();
                    if (statusCode == 200) {
                        resultObj = (JSONObject) response.second;
                    }
                } catch (Exception e) { }
                HostActivity host = (HostActivity) activity;
                Handler mainHandler = host.mainHandler;
                BoolRef login = loginFlag;
                BoolRef done = doneFlag;
                ResultHolder resultVal = (ResultHolder) callback;
                TextView titleTemp = this.titleView;
                Handler timerHandler = (Handler) handler;
                MapController mapHelper = (MapController) helper;
                PlanItem listAdapter = adapter;
                String versionText = (String) list;
                GeoPoint recyclerView = dialogHelper;
                GeoPoint offlineIcon = secondaryHelper;
                TextView debugInfo = statusView;
                LinearLayout mainLayout = (LinearLayout) container;
                // The flags, holders and views go unchanged into the posted task, which gets the
                // host and the Context as separate arguments.
                mainHandler.post(new FlightPositionTask(login, done, resultObj, resultVal, titleTemp, timerHandler, mapHelper, listAdapter, recyclerView, versionText, host, ctx, offlineIcon, debugInfo, mainLayout));
                break;
        }
    }
}
