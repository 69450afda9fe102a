/*
 * A Task that either opens a full-screen live view for one flight (kind 0) or copies the item's
 * booking reference to the clipboard (any other kind). For kind 0 it resolves a normalized flight
 * number and the origin, destination and nearby airports, then builds the header, status texts,
 * action buttons, a script-driven map page and a footer. Shared mutable refs (BoolRef, Holder,
 * LongRef) are handed to BookingSyncTask, MapController, the dismiss listener and a RefreshTask on
 * Workers.executor, and those objects coordinate only through them. Checked exceptions from the
 * body are rethrown unwrapped.
 */
package app.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import a.Unit;
import l.Task;
import m.BoolRef;
import m.Checks;
import m.Holder;
import m.LongRef;
import u.GroupList;
import u.MatchResultWrapper;
import u.StringUtils;

public final class FlightDetailsTask implements Task {
    public final HostActivity activity;
    /**
     * Selects the branch in run: 0 builds the flight view; every other value copies the reference.
     */
    public final int kind;
    public final PlanItem flight;

    public FlightDetailsTask(HostActivity activity, PlanItem flight, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flight = flight;
    }

    @Override
    public Object run() {
        try {
            switch (this.kind) {
                case 0: {
                    final HostActivity activity = this.activity;
                    Checks.checkNotNullParameter(activity, "<this>");
                    final PlanItem flight = this.flight;
                    final Context appContext = activity.getApplicationContext();
                    // flugnr may be null. Below, null makes the carrier the title and leaves out
                    // the two tracker buttons.
                    final String flugnr = TripLayouts.normalizeFlightNumber(flight.number);
                    final AirportNames airportNames = AirportNames.INSTANCE;
                    Checks.checkNotNull(appContext);
                    // The airport lookups run on whatever thread calls run, before any view
                    // exists. Either lookup may return null, and the map code below handles one or
                    // both ends missing.
                    final List<GeoPoint> nearby = AirportNames.nearbyAirports(appContext, flight);
                    final GeoPoint origin = airportNames.lookup(appContext, flight.from);
                    final GeoPoint destination = airportNames.lookup(appContext, flight.to);
                    final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
                    final LinearLayout root = TripLayouts.createColumn(activity);
                    root.setBackgroundColor(activity.palette().background);
                    final LinearLayout header = TripLayouts.createRow(activity);
                    // 16 is Gravity.CENTER_VERTICAL, which lines the title and the close button up
                    // vertically.
                    header.setGravity(16);
                    // n is used both as the header's top padding in dp and as the footnote's text
                    // size.
                    final int n = 10;
                    header.setPadding(
                            TripLayouts.dpToPx(activity, 16), TripLayouts.dpToPx(activity, n), TripLayouts.dpToPx(activity, 12),
                            TripLayouts.dpToPx(activity, 6));
                    String title;
                    if (flugnr != null) {
                        // The lazy {2,3}? takes the shortest 2- or 3-character prefix after which
                        // a digit follows. "LH123" splits into "LH" and "123", giving "LH 123".
                        // "ABC5" cannot split after "AB" because "C" is not a digit, so it
                        // backtracks to "ABC" and "5". A string that fits neither split keeps
                        // flugnr as the title.
                        final Pattern pattern = Pattern.compile("^([A-Z0-9]{2,3}?)([0-9].*)$");
                        Checks.checkNotNullExpressionValue(pattern, "compile(...)");
                        final Matcher matcher = pattern.matcher(flugnr);
                        Checks.checkNotNullExpressionValue(matcher, "matcher(...)");
                        // matches() requires the whole string to fit, so a partial hit leaves
                        // tryMatch null.
                        final MatchResultWrapper tryMatch = !matcher.matches() ? null : new MatchResultWrapper(matcher, flugnr);
                        if (tryMatch != null) {
                            // Groups 1 and 2 are the airline prefix and the digit-led rest
                            // captured by the pattern above.
                            final Object airline = ((GroupList) tryMatch.groups()).get(1);
                            final Object digits = ((GroupList) tryMatch.groups()).get(2);
                            title = airline + " " + digits;
                            if (title == null) {
                                title = flugnr;
                            }
                        } else {
                            title = flugnr;
                        }
                    } else {
                        title = flight.carrier;
                    }
                    String destinationJs = "null";
                    // The route suffix is added unless both ends are blank; with only one blank it
                    // is still shown. Example: title "LH 123", from "FRA", to "JFK" gives "✈️ LH
                    // 123  FRA → JFK".
                    final TextView titleView = TripLayouts.createTextView(activity, "\u2708\uFE0F " + title + ((StringUtils.isBlank(flight.from) && StringUtils.isBlank(flight.to)) ? "" : ("  " + flight.from + " \u2192 " + flight.to)), 16.0f, activity.palette().textPrimary, true);
                    titleView.setMaxLines(2);
                    // Width 0 with weight 1 lets the title take the remaining row width, while the
                    // close button keeps its wrap-content size.
                    header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    final TextView closeButton = ButtonFactory.createButton(activity, EventUtils.translate("Schlie\u00DFen"), true, new DialogCloser(dialog, 2));
                    header.addView(
                            closeButton, TripLayouts.makeLayoutParams(
                                    activity, -2, 0, 0, 0, 0, 0, 0x3E));
                    root.addView(header);
                    // These three texts start as a searching placeholder and two empty lines; they
                    // are passed to BookingSyncTask below.
                    final TextView statusView = TripLayouts.createTextView(activity, EventUtils.translate("Suche Signal \u2026"), 18.0f, activity.palette().textPrimary, true);
                    final TextView detailView = TripLayouts.createTextView(activity, "", 13.0f, activity.palette().textSecondary, false);
                    final TextView summaryView = TripLayouts.createTextView(activity, "", 15.0f, activity.palette().textPrimary, true);
                    final LinearLayout statusBox = TripLayouts.createColumn(activity);
                    statusBox.setPadding(
                            TripLayouts.dpToPx(activity, 16), TripLayouts.dpToPx(activity, 4), TripLayouts.dpToPx(activity, 16),
                            TripLayouts.dpToPx(activity, 8));
                    statusBox.addView(statusView);
                    statusBox.addView(
                            summaryView,
                            TripLayouts.makeLayoutParams(activity, 0, 0, 0, 4, 0, 0, 0x37));
                    statusBox.addView(
                            detailView,
                            TripLayouts.makeLayoutParams(activity, 0, 0, 0, 4, 0, 0, 0x37));
                    final TextView extraInfoView = TripLayouts.createTextView(activity, "", 13.0f, activity.palette().textSecondary, false);
                    // 8 is View.GONE, so the extra info takes no space at first; the view is
                    // handed to RefreshTask.
                    extraInfoView.setVisibility(8);
                    statusBox.addView(extraInfoView,
                            TripLayouts.makeLayoutParams(activity, 0, 0, 0, 6, 0, 0, 0x37));
                    root.addView(statusBox);
                    final LinearLayout buttonRow = TripLayouts.createRow(activity);
                    buttonRow.setPadding(
                            TripLayouts.dpToPx(activity, 14), 0, TripLayouts.dpToPx(activity, 14), TripLayouts.dpToPx(activity, 8));
                    // The holder starts empty so the refresh button can be wired before its target
                    // exists. It is filled with the BookingSyncTask further down, before the
                    // dialog is shown.
                    final Holder refreshHolder = new Holder();
                    final TextView refreshButton = ButtonFactory.createButton(
                            activity, EventUtils.translate("\uD83D\uDD04 Aktualisieren"), false,
                            new Refresher(refreshHolder, 0));
                    buttonRow.addView(refreshButton, TripLayouts.makeLayoutParams(
                            activity, -2, 0, 0, 0, 8, 0, 0x2E));
                    if (flugnr != null) {
                        // The tracker buttons exist only with a normalized number, which
                        // ClickOpener receives along with its mode 1 or 2.
                        buttonRow.addView(ButtonFactory.createButton(activity, "FlightAware", false, new ClickOpener(activity, flugnr, 1)), TripLayouts.makeLayoutParams(
                                activity, -2, 0, 0, 0, 8, 0, 0x2E));
                        buttonRow.addView(ButtonFactory.createButton(activity, "Flightradar24", false, new ClickOpener(activity, flugnr, 2)), TripLayouts.makeLayoutParams(
                                activity, -2, 0, 0, 0, 0, 0, 0x3E));
                    }
                    // The button row sits in a horizontal scroll view with no scroll bar, so it
                    // may be wider than the screen.
                    final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(activity);
                    horizontalScrollView.setHorizontalScrollBarEnabled(false);
                    horizontalScrollView.addView(buttonRow);
                    root.addView(horizontalScrollView);
                    final WebView webView = new WebView(activity);
                    // JavaScript must be on, because the whole map page, including its
                    // upd(la,lo,tr) plane-marker function, is built by script.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(false);
                    webView.getSettings().setUserAgentString("TripViewer/2.0 (Android; +https://app.example)");
                    // pageReady and pageHolder go to both the WebViewClient and BookingSyncTask,
                    // which is how page-load state reaches the sync task.
                    final BoolRef pageReady = new BoolRef();
                    final Holder pageHolder = new Holder();
                    webView.setWebViewClient(new LafWebViewClient(pageReady, pageHolder, activity, 2));
                    // Height 0 with weight 1 makes the map fill all vertical space left over by
                    // the other rows.
                    root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                    final TextView footnote = TripLayouts.createTextView(activity, EventUtils.translate("Position: adsb.lol (ODbL 1.0) \u00B7 Flugh\u00E4fen: mwgg/Airports (MIT) \u00B7 Fluglinien: Wikidata (CC0). Ankunft und Versp\u00E4tung sind eine Sch\u00E4tzung der App aus Entfernung und Geschwindigkeit, ohne Gew\u00E4hr."), n, activity.palette().textSecondary, false);
                    footnote.setPadding(
                            TripLayouts.dpToPx(activity, 14), TripLayouts.dpToPx(activity, 6), TripLayouts.dpToPx(activity, 14),
                            TripLayouts.dpToPx(activity, 8));
                    root.addView(footnote);
                    final LinearLayout footer = TripLayouts.createColumn(activity);
                    footer.setPadding(
                            TripLayouts.dpToPx(activity, 14), 0, TripLayouts.dpToPx(activity, 14), TripLayouts.dpToPx(activity, 8));
                    root.addView(footer);
                    final BoolRef busy = new BoolRef();
                    final BoolRef active = new BoolRef();
                    // active starts true and is given to BookingSyncTask, MapController, the
                    // dismiss listener and RefreshTask. busy and tracking start false.
                    active.value = true;
                    final BoolRef tracking = new BoolRef();
                    final JSONArray jsonArray = new JSONArray();
                    // A gets one [lat, lon, code] triple per known endpoint. With both ends the
                    // page draws a dashed line between them; with none it falls back to a fixed
                    // wide view.
                    if (origin != null) {
                        jsonArray.put(new JSONArray().put(origin.lat).put(origin.lon).put(flight.from));
                    }
                    if (destination != null) {
                        jsonArray.put(new JSONArray().put(destination.lat).put(destination.lon).put(flight.to));
                    }
                    // D stays the JavaScript literal null unless the destination is known. upd
                    // then fits the plane and the destination together, or zooms to level 7 on the
                    // plane alone.
                    if (destination != null) {
                        destinationJs = "[" + destination.lat + "," + destination.lon + "]";
                    }
                    // The asset base URL lets the relative leaflet.css and leaflet.js resolve from
                    // app assets. upd rotates the emoji marker by the track minus 45 degrees, so a
                    // track of 90 gives a 45 degree rotation, and reuses one marker across calls.
                    webView.loadDataWithBaseURL(
                            "file:///android_asset/leaflet/",
                            ("<!doctype html><html><head><meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\">\n<link rel=\"stylesheet\" href=\"leaflet.css\"><script src=\"leaflet.js\"></script>\n<style>html,body,#m{margin:0;height:100%;font-family:sans-serif}\n.pl{font-size:30px;line-height:30px;text-shadow:0 0 3px #fff,0 0 6px #fff}</style></head><body><div id=\"m\"></div><script>\n" + "var A=" + jsonArray + ";\n" + "var D=" + destinationJs + ";\n" + "var map=L.map('m',{zoomControl:true});\n" + "L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:18,attribution:'&copy; <a href=\"https://www.openstreetmap.org/copyright\">OpenStreetMap</a>'}).addTo(map);\n" + "map.attributionControl.setPrefix('<a href=\"https://leafletjs.com\">Leaflet</a>');\n" + "var b=[];\n" + "A.forEach(function(a){L.circleMarker([a[0],a[1]],{radius:6,color:'#fff',weight:2,fillColor:'#15181D',fillOpacity:1}).addTo(map).bindTooltip(String(a[2]),{permanent:true,direction:'top'});b.push([a[0],a[1]]);});\n" + "if(A.length==2)L.polyline(b,{color:'#2563EB',weight:2,dashArray:'6 6'}).addTo(map);\n" + "if(b.length)map.fitBounds(b,{padding:[40,40],maxZoom:8});else map.setView([50,10],4);\n" + "var pl=null;\n" + "function upd(la,lo,tr){\n" + " var h='<div class=\"pl\" style=\"transform:rotate('+((tr||0)-45)+'deg)\">\u2708\uFE0F</div>';\n" + " var ic=L.divIcon({html:h,className:'',iconSize:[30,30],iconAnchor:[15,15]});\n" + " if(pl){pl.setLatLng([la,lo]);pl.setIcon(ic);}else{pl=L.marker([la,lo],{icon:ic}).addTo(map);}\n" + " var bb=[[la,lo]];if(D)bb.push(D);\n" + " if(bb.length>1)map.fitBounds(bb,{padding:[50,50],maxZoom:9});else map.setView([la,lo],7);\n" + "}\n" + "</script></body></html>"),
                            "text/html", "utf-8", null);
                    // A main-looper Handler, so the work it schedules runs on the UI thread that
                    // owns these views.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final BoolRef shouldPoll = new BoolRef();
                    final LongRef pollInterval = new LongRef();
                    // The polling interval starts at 60000 ms. It is a LongRef so MapController
                    // and RefreshTask share one value that either can change.
                    pollInterval.value = 60000L;
                    final MapController mapController = new MapController(active, tracking, refreshHolder, handler, pollInterval);
                    // Assigned before show() and before RefreshTask starts, so the refresh button
                    // and MapController already find a target in the holder.
                    refreshHolder.value = new BookingSyncTask(
                            busy, shouldPoll, flugnr, nearby, activity, appContext, active, statusView, summaryView, detailView,
                            flight, origin, destination, pageReady, webView, pageHolder, tracking);
                    EventUtils.setupFullscreenDialog(dialog, root, activity.palette().background);
                    dialog.setOnDismissListener(new WebViewDismissListener(active, handler, webView));
                    dialog.show();
                    // The initial refresh runs off the UI thread; every view and ref it may update
                    // is passed in explicitly.
                    Workers.executor.execute(new RefreshTask(appContext, activity, active, busy, pollInterval, footnote, handler,
                            mapController, flight, origin, flugnr, destination, extraInfoView, footer));
                    return Unit.INSTANCE;
                }
                default: {
                    final HostActivity activity = this.activity;
                    // getSystemService may return null; then nothing is copied, but the toast
                    // still appears.
                    final ClipboardManager clipboardManager = activity.getSystemService(ClipboardManager.class);
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(
                                ClipData.newPlainText(EventUtils.translate("Buchungscode"), this.flight.reference));
                    }
                    EventUtils.showToast(activity, EventUtils.translate("Kopiert"));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Catches every Throwable and rethrows it as is, so callers see the original exception
            // type rather than a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONArray) unwrapped.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
