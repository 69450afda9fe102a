/*
 * Runs one of sixteen small jobs chosen by mode, and each job reads four untyped slots whose
 * meaning depends on that mode. Several modes make a blocking server or form call and then post a
 * follow-up to the activity's handler. Mode 5 posts mode 6, mode 14 posts mode 15 (the default
 * branch), mode 4 hands off to SessionsJob and mode 9 to TripJob. Mode 8 places its result on a
 * queue instead. The other modes update views or dialogs directly, and every throwable, checked
 * JSON errors included, leaves run unchanged through rethrow.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

import a.Pair;
import b.Lists;
import b.Maps;
import l.Task;
import l.ValueCallback;
import m.BoolRef;
import m.Checks;
import m.Holder;
import m.ViewUtils;
import u.StringUtils;

public final class BackgroundWork implements Runnable {
    /**
     * Selects the branch in run; every value above 14 reaches the default branch, which expects
     * the server response posted by mode 14.
     */
    public final int mode;
    /**
     * The four slots carry different types in each mode, and each branch casts them, so a
     * constructor call with the arguments in the wrong order fails there with a
     * ClassCastException.
     */
    public final Object second;
    public final Object first;
    public final Object third;
    public final Object fourth;

    /**
     * Fixed to mode 2; it maps the arguments onto the slots that WebResponses.deliverResult reads.
     */
    public BackgroundWork(WebView webView, ValueCallback callback, BoolRef flag, ResultCallback timer) {
        this.mode = 2;
        this.second = timer;
        this.first = flag;
        this.third = callback;
        this.fourth = webView;
    }

    public BackgroundWork(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.mode = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    /**
     * Puts the Holder into third even though it is the fourth argument; mode 6, posted from mode
     * 5, relies on this order.
     */
    public BackgroundWork(Object first, Object second, Object fourth, Holder holder, int i) {
        this.mode = i;
        this.first = first;
        this.second = second;
        this.fourth = fourth;
        this.third = holder;
    }

    /**
     * Fixed to mode 9: the query goes to first and the activity to third, so the response can be
     * posted back together with the status view and the input.
     */
    public BackgroundWork(String query, HostActivity activity, TextView statusView, EditText input) {
        this.mode = 9;
        this.first = query;
        this.third = activity;
        this.second = statusView;
        this.fourth = input;
    }

    @Override
    public final void run() {
        try {
            switch (mode) {
                case 0: {
                    TextView view = (TextView) second;
                    // A true flag means the route lookup failed, and this is reported before the
                    // holder is read.
                    if (((BoolRef) first).value) {
                        view.setText(EventUtils.translate("Die Strecke konnte gerade nicht geladen werden."));
                        return;
                    }
                    Route route = (Route) ((Holder) third).value;
                    if (route == null) {
                        view.setText(EventUtils.translate("Zu dieser Flugnummer ist keine Strecke bekannt."));
                        return;
                    }
                    ArrayList stops = route.stops;
                    // Prefill values: the first stop as origin, the last stop as destination, and
                    // the route title.
                    Map routePrefill = Maps.toMap(new Pair[] {new Pair("from", Lists.first(stops)), new Pair("to", Lists.last(stops)), new Pair("title", route.title)});
                    LinkedHashMap fields = (LinkedHashMap) fourth;
                    // "Übernehmen" nur anbieten, wenn ein Feld schon einen abweichenden Wert enthält.
                    int offer;
                    // Example: the from field holds FRA while the route starts at MUC, so the loop
                    // stops with offer 1; blank fields and blank route values are skipped.
                    Iterator it = routePrefill.entrySet().iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            offer = 0;
                            break;
                        }
                        Map.Entry entry = (Map.Entry) it.next();
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        if (!StringUtils.isBlank(value)) {
                            EditText editText = (EditText) fields.get(key);
                            // Field text is trimmed before the comparison, and a missing field or
                            // missing text reads as empty.
                            String trimmed = (editText == null || editText.getText() == null) ? null : StringUtils.trim(editText.getText().toString()).toString();
                            String current = trimmed == null ? "" : trimmed;
                            if (!StringUtils.isBlank(current) && !current.equals(value)) {
                                offer = 1;
                                break;
                            }
                        }
                    }
                    // Only blank fields receive a non-blank route value; fields that already hold
                    // text stay as typed.
                    Iterator it2 = routePrefill.entrySet().iterator();
                    while (it2.hasNext()) {
                        Map.Entry entry2 = (Map.Entry) it2.next();
                        String key2 = (String) entry2.getKey();
                        String value2 = (String) entry2.getValue();
                        EditText editText2 = (EditText) fields.get(key2);
                        if (editText2 != null) {
                            Editable text = editText2.getText();
                            if (StringUtils.isBlank(text) && !StringUtils.isBlank(value2)) {
                                editText2.setText(value2);
                            }
                        }
                    }
                    String title = route.title;
                    // A non-blank title gets a trailing comma and space and comes before the stops
                    // joined with arrows; the line always ends with the request to compare against
                    // the ticket.
                    view.setText(EventUtils.translate("Übliche Strecke: {0}", ViewUtils.concat(StringUtils.isBlank(title) ? "" : title.concat(", "), Lists.join(stops, " → ", null, null, null, 62))) + ". " + EventUtils.translate("Bitte mit dem Ticket vergleichen."));
                    if (offer != 0) {
                        view.append("  ");
                        String t = EventUtils.translate("Übernehmen");
                        SpannableString action = new SpannableString(t);
                        // The span covers the whole label and carries both the prefill map and the
                        // field map for the click.
                        action.setSpan(new ApplyRouteSpan(routePrefill, fields), 0, t.length(), 0);
                        view.append(action);
                        // LinkMovementMethod is what lets the TextView pass taps on to the
                        // clickable span.
                        view.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    return;
                }
                case 1: {
                    byte[] bytes = (byte[]) first;
                    HostActivity hostActivity = (HostActivity) second;
                    // Null bytes mean the file could not be read, and nothing else is attempted.
                    if (bytes == null) {
                        EventUtils.showToast(hostActivity, EventUtils.translate("Die Datei konnte nicht gelesen werden."));
                        return;
                    }
                    boolean image = WebResponses.isImage(bytes);
                    Trip trip = (Trip) third;
                    // Images get a dialog that cannot be cancelled and starts at 0 %; its text
                    // view goes to ProgressCallback and the dialog to ActionTask, with the type
                    // fixed to "bild".
                    if (image) {
                        TextView view = TripLayouts.createText(hostActivity, EventUtils.translate("Texterkennung läuft … {0} %", 0), 15.0F,
                                hostActivity.colors().text, false);
                        view.setPadding(TripLayouts.dpToPx(hostActivity, 24), TripLayouts.dpToPx(hostActivity, 16), TripLayouts.dpToPx(hostActivity, 24), TripLayouts.dpToPx(hostActivity, 8));
                        Dialog dialog = new AlertDialog.Builder(hostActivity).setTitle(EventUtils.translate("📥 Buchung übernehmen")).setView(view).setCancelable(false).create();
                        dialog.show();
                        WebResponses.openOcrWebView(hostActivity, bytes, "bild", trip, new ProgressCallback(0, view), new ActionTask(dialog, hostActivity, trip, 0));
                    } else {
                        // Other files pass the type string from fourth and get no progress
                        // display.
                        WebResponses.openOcrWebView(hostActivity, bytes, (String) fourth, trip, new SilentCallback(3), new BookingResultCallback(hostActivity, trip, 1));
                    }
                    return;
                }
                case 2:
                    WebResponses.deliverResult((WebView) fourth, (ValueCallback) third, (BoolRef) first, (ResultCallback) second);
                    return;
                case 3:
                    // Runs the stored load task at most once, and only after both the first and
                    // second flags are true; fourth is the one-shot guard.
                    if (((BoolRef) first).value && ((BoolRef) second).value) {
                        BoolRef boolRef = (BoolRef) fourth;
                        if (!boolRef.value) {
                            // The guard is set before the call, so a re-entrant or later run skips
                            // it.
                            boolRef.value = true;
                            Object load = ((Holder) third).value;
                            // An empty holder is reported through Checks as an uninitialized
                            // "load" property.
                            if (load == null) {
                                Checks.throwUninitializedPropertyAccessException("load");
                                throw null;
                            }
                            ((Task) load).call();
                        }
                    }
                    return;
                case 4: {
                    HostActivity activity = (HostActivity) first;
                    Object response = null;
                    try {
                        // SessionsJob is posted in either case, with null when the request failed.
                        response = ApiClient.instance.send(activity, "GET", "/sitzungen", null);
                    } catch (Exception e) {
                    }
                    activity.handler.post(new SessionsJob((AlertDialog) second, response, activity, (Holder) third, (LinearLayout) fourth, 1));
                    return;
                }
                case 5: {
                    HostActivity activity = (HostActivity) first;
                    String id = (String) second;
                    Object response = null;
                    try {
                        // Any error yields a null response, which mode 6 reports as no connection.
                        response = ApiClient.instance.send(activity, "POST", "/sitzungen/abmelden", new JSONObject().put("id", id));
                    } catch (Exception e) {
                    }
                    // Uses the Holder constructor: the response goes to first, the activity to
                    // second, the dialog to fourth and the holder to third.
                    activity.handler.post(new BackgroundWork(response, activity, (AlertDialog) fourth, (Holder) third, 6));
                    return;
                }
                case 6: {
                    Pair pair = (Pair) first;
                    HostActivity hostActivity = (HostActivity) second;
                    if (pair == null) {
                        EventUtils.showToast(hostActivity, EventUtils.translate("Keine Verbindung zum Server."));
                        return;
                    } else if (((Number) pair.first).intValue() == 401) {
                        ((AlertDialog) fourth).dismiss();
                        // A 401 closes the dialog and renders the screen again after telling the
                        // user to sign in again.
                        EventUtils.showToast(hostActivity, EventUtils.translate("Abgemeldet. Bitte neu anmelden."));
                        TripLayouts.renderScreen(hostActivity, null);
                        return;
                    } else if (((Number) pair.first).intValue() == 200) {
                        EventUtils.showToast(hostActivity, EventUtils.translate("Gerät abgemeldet"));
                        // The list is refilled only while the dialog is still showing; the fill
                        // callback in third must be set by then.
                        if (((AlertDialog) fourth).isShowing()) {
                            Object fill = ((Holder) third).value;
                            if (fill != null) {
                                ((ValueCallback) fill).accept(((JSONObject) pair.second).optJSONArray("sitzungen"));
                                return;
                            }
                            Checks.throwUninitializedPropertyAccessException("fill");
                            throw null;
                        }
                        return;
                    } else {
                        // Any other status shows the server's "fehler" text, or a generic message
                        // when that text is blank.
                        String optString = ((JSONObject) pair.second).optString("fehler");
                        if (StringUtils.isBlank(optString)) {
                            optString = EventUtils.translate("Das hat nicht geklappt.");
                        }
                        EventUtils.showToast(hostActivity, optString);
                        return;
                    }
                }
                case 7: {
                    HostActivity activity = (HostActivity) first;
                    // Work that arrives after the activity is destroyed is dropped instead of
                    // restoring state into it.
                    if (!activity.isDestroyed()) {
                        activity.restoreState((EventDataset) second, (Bundle) third, (FlightDataHolder) fourth);
                    }
                    return;
                }
                case 8: {
                    String key = (String) first;
                    String abfahrt = (String) second;
                    List parts = (List) third;
                    Object result;
                    // An exception becomes the result itself, so a failure still produces a queue
                    // entry tagged with its key, and the consumer tells success from failure by
                    // the value's type.
                    try {
                        result = EventUtils.parseResponse(EventUtils.postForm(key, abfahrt, parts));
                    } catch (Exception exc) {
                        result = exc;
                    }
                    LinkedBlockingQueue queue = (LinkedBlockingQueue) fourth;
                    queue.offer(new Pair(key, result));
                    return;
                }
                case 9: {
                    String query = (String) first;
                    Pair response;
                    try {
                        // A failure turns into status 0 with an empty body before the response
                        // goes to TripJob on the activity's handler.
                        response = ApiClient.request("GET", "/bahn?".concat(query), null, null);
                    } catch (Exception e) {
                        JSONObject empty = new JSONObject();
                        response = new Pair(0, empty);
                    }
                    HostActivity activity = (HostActivity) third;
                    activity.handler.post(new TripJob(response, (TextView) second, (EditText) fourth, 8));
                    return;
                }
                case 10: {
                    HostActivity activity = (HostActivity) first;
                    // The new filter is stored on the activity before the detail panel is refilled
                    // from the lookup tables.
                    activity.filter = (String) second;
                    TripLayouts.fillDetailPanel((LinearLayout) third, (LookupTables) fourth, activity);
                    return;
                }
                case 11: {
                    LinearLayout linearLayout = (LinearLayout) second;
                    ScrollView scrollView = (ScrollView) third;
                    View target = linearLayout.findViewWithTag((String) first);
                    if (target != null) {
                        // Scrolls so the tagged view sits 8 dp below the top, clamped at 0; for
                        // example, a top of 10 px, with dpToPx giving 24 px, scrolls to max(0,
                        // -14) = 0.
                        scrollView.smoothScrollTo(0, Math.max(0, target.getTop() - TripLayouts.dpToPx((HostActivity) fourth, 8)));
                    }
                    return;
                }
                case 12: {
                    Pair pair = (Pair) first;
                    // On 200 the dialog closes with a thanks toast; otherwise the button in fourth
                    // is enabled again so the report can be sent anew.
                    if (((Number) pair.first).intValue() == 200) {
                        ((AlertDialog) second).dismiss();
                        EventUtils.showToast((HostActivity) third, "🙏 " + EventUtils.translate("Danke! Wir schauen uns den Termin an."));
                        return;
                    }
                    ((Button) fourth).setEnabled(true);
                    String optString = ((JSONObject) pair.second).optString("fehler");
                    if (StringUtils.isBlank(optString)) {
                        optString = EventUtils.translate("Keine Verbindung.");
                    }
                    EventUtils.showToast((HostActivity) third, optString);
                    return;
                }
                case 13: {
                    Pair pair = (Pair) first;
                    Object body = pair.second;
                    JSONObject optJSONObject = ((JSONObject) body).optJSONObject("reise");
                    HostActivity activity = (HostActivity) second;
                    // An invite preview is built only for status 200 with a "reise" object;
                    // otherwise the server's error or a no-connection text is shown.
                    if (((Number) pair.first).intValue() == 200 && optJSONObject != null) {
                        // The object is copied through its string form, so the new id from
                        // HolidayStore.generateId is put on the copy and not on the response body.
                        JSONObject tripJson = new JSONObject(optJSONObject.toString()).put("id", HolidayStore.generateId());
                        Trip trip = HolidayStore.parseTrip(tripJson);
                        // If parsing fails, nothing is shown and no error appears.
                        if (trip != null) {
                            StringBuilder builder = new StringBuilder(TripLayouts.formatRoute(activity, trip));
                            String describe = HolidayStore.describe(trip);
                            // A blank description is dropped, so no empty line follows the route.
                            if (StringUtils.isBlank(describe)) {
                                describe = null;
                            }
                            if (describe != null) {
                                builder.append("\n");
                                builder.append(describe);
                            }
                            StringBuilder message = builder.append("\n\n")
                                    .append(EventUtils.translate("Ihr plant die Reise gemeinsam: Änderungen am Reiseplan und an der Packliste sehen alle. Deine App-Häkchen und Erinnerungen bleiben privat."));
                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(EventUtils.translate("Einladung zum gemeinsamen Planen")).setMessage(message.toString());
                            // The Mitplanen button hands both strings, from third and from fourth,
                            // to InviteClickListener.
                            AlertDialog.Builder withJoin = dialog.setPositiveButton(EventUtils.translate("Mitplanen"), new InviteClickListener(activity, (String) third, (String) fourth, 1));
                            ViewUtils.addNegativeButton("Abbrechen", new Object[0], withJoin, null);
                            withJoin.show();
                        }
                        return;
                    }
                    String optString = ((JSONObject) body).optString("fehler");
                    if (StringUtils.isBlank(optString)) {
                        optString = EventUtils.translate("Keine Verbindung zum Server.");
                    }
                    EventUtils.showToast(activity, optString);
                    return;
                }
                case 14: {
                    Context context = (Context) first;
                    SharedLink link = (SharedLink) second;
                    Pair response;
                    try {
                        // Posts the link id; a failure becomes status 0 with an empty body, which
                        // the default branch reports.
                        response = ApiClient.sendWithContext(context, "POST", "einladung", new JSONObject().put("id", link.id));
                    } catch (Exception e) {
                        JSONObject empty = new JSONObject();
                        response = new Pair(0, empty);
                    }
                    HostActivity activity = (HostActivity) third;
                    // Uses the generic constructor with mode 15: the response, activity, trip and
                    // link fill first to fourth, in that order.
                    activity.handler.post(new BackgroundWork(response, activity, (Trip) fourth, link, 15));
                    return;
                }
                default: {
                    Pair pair = (Pair) first;
                    HostActivity activity = (HostActivity) second;
                    Object body = pair.second;
                    if (((Number) pair.first).intValue() != 200) {
                        String optString = ((JSONObject) body).optString("fehler");
                        if (StringUtils.isBlank(optString)) {
                            optString = EventUtils.translate("Keine Verbindung zum Server.");
                        }
                        EventUtils.showToast(activity, optString);
                        return;
                    }
                    Trip trip = (Trip) third;
                    SharedLink shared = trip.shared;
                    // The trip's shared link gets the new URL only if it is still the link the
                    // invite was renewed for.
                    if (shared != null && Checks.areEqual(shared.id, ((SharedLink) fourth).id)) {
                        shared.url = ((JSONObject) body).optString("link");
                    }
                    HolidayStore.instance.refresh(activity);
                    EventUtils.showToast(activity, EventUtils.translate("Neue Einladung erstellt, der alte Link gilt nicht mehr."));
                    // The new link is shared right after the refresh, taken from the same response
                    // body.
                    ShareHelper.share("planen", ((JSONObject) body).optString("link"), activity, trip);
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Passes any throwable on unchanged, checked ones included, instead of wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Because T is erased, the cast checks nothing and the throwable escapes as if it were
     * unchecked; the RuntimeException return type only lets callers write throw, and nothing is
     * ever returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
