/*
 * Performs one flight lookup by callsign on whatever thread runs it and hands the outcome to the
 * UI thread. run never touches the views itself. It wraps the fetched value and a fresh failure
 * flag into a RefreshTask and posts that to the activity's handler, together with every view, flag
 * and geo point this task was built with.
 */
package app.ui;

import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import m.BoolRef;
import m.Holder;

// Fetches the flight data in the background and posts the outcome to the activity's handler.
 public final class FlightRefreshTask implements Runnable {
    public final List rows; public final HostActivity activity; 
		public final BoolRef loaded, failedFlag, landedFlag; 
    public final TextView statusView, timeView, infoView; public final WebView mapView;
    public final PlanItem flight; public final GeoPoint origin, destination; public final Holder result;

    public FlightRefreshTask(List rw, HostActivity ac, BoolRef ld, BoolRef fl, PlanItem fi, GeoPoint o, GeoPoint d, TextView s,TextView t, TextView If, BoolRef laf, WebView ma,Holder res) {
      rows=rw; activity=ac; loaded=ld; failedFlag=fl; flight=fi; origin=o; destination=d; statusView=s; timeView=t; infoView=If; landedFlag=laf; mapView=ma; result=res;}
    @Override
    public final void run() {
      Holder result = new Holder(); BoolRef failed=new BoolRef();
      // Any exception only sets failed, so a RefreshTask is posted even when the fetch throws.
      try { result.value=EventUtils.fetchFlightByCallsign(rows);} catch (Exception ex){failed.value=true; }
      activity.handler.post(new RefreshTask(loaded,failedFlag, result,failed, flight,origin,destination, statusView,timeView, infoView,rows, landedFlag,mapView, this.result));
    }
  }
