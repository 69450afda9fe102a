/*
 * Runs a set of background and main-thread steps, with the stored kind choosing the step. Kinds 1,
 * 2 and 10 make server requests and post a follow-up Runnable to the activity's main handler: kind
 * 2 posts kind 3, kind 10 posts the default kind, and kind 1 posts a WeatherLoader. Kind 5 hands
 * its result to a blocking queue instead of the handler. The other kinds act on views, dialogs and
 * the activity, or handle a server reply given as a Pair of HTTP status and JSON body. The four
 * generic fields have a different meaning for each kind.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

import arrays.BooleanFlag;
import arrays.HashUtil;
import arrays.Intrinsics;
import arrays.ObjectHolder;
import callbacks.ActionCallback;
import callbacks.ValueCallback;
import core.Pair;
import regex.StringUtils;

public final class BackgroundTask2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public BackgroundTask2(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Builds the kind 1 step: it fetches the session list and passes the dialog, the layout and
     * the holder on to the main thread.
     */
    public BackgroundTask2(AlertDialog alertDialog, LinearLayout linearLayout, ObjectHolder load, MainActivity activity) {
        this.kind = 1;
        this.first = activity;
        this.second = alertDialog;
        this.third = linearLayout;
        this.fourth = load;
    }

    @Override
    public void run() {
        // checked JSON exceptions are passed on unchecked
        try {
            Pair result;
            Pair sid;
            switch (this.kind) {
                case 0:
                    // Kind 0 runs the "load" callback once both of the first two flags are true.
                    // The third flag is set before the call, so a repeated run does not load
                    // twice.
                    BooleanFlag booleanFlag = (BooleanFlag) this.first;
                    if (booleanFlag.value && ((BooleanFlag) this.second).value) {
                        BooleanFlag booleanFlag2 = (BooleanFlag) this.third;
                        if (!booleanFlag2.value) {
                            booleanFlag2.value = true;
                            Object callback = ((ObjectHolder) this.fourth).value;
                            if (callback == null) {
                                // An empty holder means the callback was never set, and this
                                // throws instead of invoking null.
                                Intrinsics.throwUninitializedPropertyAccessException("load");
                                throw null;
                            }
                            ((ActionCallback) callback).invoke();
                            return;
                        }
                        return;
                    }
                    return;
                case 1:
                    MainActivity mainActivity = (MainActivity) this.first;
                    try {
                        AccountSync accountSync = AccountSync.instance;
                        Intrinsics.checkNotNullParameter(mainActivity, "ctx");
                        result = accountSync.authRequest(mainActivity, "GET", "/sitzungen", null);
                    } catch (Exception e) {
                        // Any request failure is passed on as a null result, which the posted step
                        // must handle.
                        result = null;
                    }
                    Handler handler = mainActivity.mainHandler;
                    ObjectHolder objectHolder = (ObjectHolder) this.fourth;
                    LinearLayout linearLayout = (LinearLayout) this.third;
                    Object obj = this.second;
                    handler.post(new WeatherLoader((AlertDialog) obj, result, mainActivity, objectHolder, linearLayout));
                    return;
                case 2:
                    MainActivity mainActivity2 = (MainActivity) this.first;
                    String str = (String) this.second;
                    try {
                        AccountSync accountSync2 = AccountSync.instance;
                        Intrinsics.checkNotNull(str);
                        Intrinsics.checkNotNullParameter(mainActivity2, "ctx");
                        JSONObject jSONObject = new JSONObject().put("id", str);
                        // Asks the server to sign out the session with the given id; any failure
                        // becomes a null reply.
                        sid = accountSync2.authRequest(mainActivity2, "POST", "/sitzungen/abmelden", jSONObject);
                    } catch (Exception e2) {
                        sid = null;
                    }
                    Handler handler2 = mainActivity2.mainHandler;
                    ObjectHolder objectHolder2 = (ObjectHolder) this.fourth;
                    Object obj2 = this.third;
                    // Posts kind 3 with the reply, the activity, the dialog and the holder, in
                    // that field order.
                    handler2.post(new BackgroundTask2(sid, mainActivity2, (AlertDialog) obj2, objectHolder2, 3));
                    return;
                case 3:
                    Pair pair = (Pair) this.first;
                    MainActivity mainActivity3 = (MainActivity) this.second;
                    // Kind 3 handles the sign-out reply: a null reply means no connection, 401
                    // means this device's own login is gone, any other non-200 status shows the
                    // server's "fehler" text or a fallback, and 200 confirms.
                    if (pair == null) {
                        EventHelper.showToast(mainActivity3, EventHelper.formatText("Keine Verbindung zum Server."));
                        return;
                    }
                    int status = ((Number) pair.first).intValue();
                    AlertDialog alertDialog = (AlertDialog) this.third;
                    if (status == 401) {
                        alertDialog.dismiss();
                        EventHelper.showToast(mainActivity3, EventHelper.formatText("Abgemeldet. Bitte neu anmelden."));
                        AppUtils.renderScreen(mainActivity3, null);
                        return;
                    }
                    int status2 = ((Number) pair.first).intValue();
                    Object obj3 = pair.second;
                    if (status2 != 200) {
                        String error = ((JSONObject) obj3).optString("fehler");
                        EventHelper.showToast(mainActivity3, StringUtils.isBlank(error) ? EventHelper.formatText("Das hat nicht geklappt.") : error);
                        return;
                    }
                    EventHelper.showToast(mainActivity3, EventHelper.formatText("Gerät abgemeldet"));
                    // The session list is refilled from the reply's "sitzungen" array only while
                    // the dialog is still showing.
                    if (alertDialog.isShowing()) {
                        Object fill = ((ObjectHolder) this.fourth).value;
                        if (fill == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("fill");
                            throw null;
                        }
                        ((ValueCallback) fill).invoke(((JSONObject) obj3).optJSONArray("sitzungen"));
                        return;
                    }
                    return;
                case 4:
                    MainActivity mainActivity4 = (MainActivity) this.first;
                    // Restoring state on a destroyed activity would touch views that are already
                    // gone, so the step is skipped.
                    if (mainActivity4.isDestroyed()) {
                        return;
                    }
                    mainActivity4.restoreState((Dataset) this.second, (Bundle) this.third, (ShareState) this.fourth);
                    return;
                case 5:
                    final String str3 = (String) this.first;
                    String str4 = (String) this.second;
                    final List list = (List) this.third;
                    Object events;
                    try {
                        Intrinsics.checkNotNull(list);
                        // A thrown exception is stored in place of the parsed events, so whoever
                        // takes from the queue must check the value's type.
                        events = EventHelper.parseEvents(EventHelper.postFormData(str3, str4, list));
                    } catch (Exception e) {
                        events = e;
                    }
                    // The first string is paired with the result so the queue's consumer can tell
                    // which request it answers.
                    Pair pair2 = new Pair(str3, events);
                    Object obj4 = this.fourth;
                    ((LinkedBlockingQueue) obj4).offer(pair2);
                    return;
                case 6:
                    MainActivity mainActivity5 = (MainActivity) this.first;
                    mainActivity5.globeSelection = (String) this.second;
                    EventHelper.showCountryDetail((LinearLayout) this.third, (GlobeView) this.fourth, mainActivity5);
                    return;
                case 7:
                    LinearLayout linearLayout2 = (LinearLayout) this.second;
                    ScrollView scrollView = (ScrollView) this.third;
                    String str5 = (String) this.first;
                    // Kind 7 scrolls so that the view tagged with the given string sits 8 dp below
                    // the top edge, clamped at 0. Example: top 20 px and 8 dp = 24 px at density 3
                    // gives max(0, -4) = 0.
                    View target = linearLayout2.findViewWithTag(str5);
                    if (target != null) {
                        MainActivity mainActivity6 = (MainActivity) this.fourth;
                        scrollView.smoothScrollTo(0, Math.max(0, target.getTop() - AppUtils.dpToPx(mainActivity6, 8)));
                        return;
                    }
                    return;
                case 8:
                    Pair pair3 = (Pair) this.first;
                    // Only status 200 produces the thank-you text; any other status leaves it null
                    // and takes the error path.
                    String thanks = ((Number) pair3.first).intValue() == 200 ? "\ud83d\ude4f ".concat(EventHelper.formatText("Danke! Wir schauen uns den Termin an.")) : null;
                    if (thanks != null) {
                        ((AlertDialog) this.second).dismiss();
                        EventHelper.showToast((MainActivity) this.third, thanks);
                        return;
                    }
                    ((Button) this.fourth).setEnabled(true);
                    MainActivity mainActivity7 = (MainActivity) this.third;
                    String error2 = ((JSONObject) pair3.second).optString("fehler");
                    EventHelper.showToast(mainActivity7, StringUtils.isBlank(error2) ? EventHelper.formatText("Keine Verbindung.") : error2);
                    return;
                case 9:
                    Pair pair4 = (Pair) this.first;
                    Object obj5 = pair4.second;
                    JSONObject tripJson = ((JSONObject) obj5).optJSONObject("reise");
                    final MainActivity mainActivity8 = (MainActivity) this.second;
                    // Kind 9 requires both status 200 and a "reise" object; otherwise it shows the
                    // server's error or a fallback.
                    if (((Number) pair4.first).intValue() != 200 || tripJson == null) {
                        String error3 = ((JSONObject) obj5).optString("fehler");
                        EventHelper.showToast(mainActivity8, StringUtils.isBlank(error3) ? EventHelper.formatText("Keine Verbindung zum Server.") : error3);
                        return;
                    }
                    // Copies the received trip through its text form before putting a fresh id
                    // from TripStore, so the reply object itself is left unchanged.
                    JSONObject put = new JSONObject(tripJson.toString()).put("id", TripStore.newTripId());
                    Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                    Trip trip = TripStore.parseTrip(put);
                    if (trip != null) {
                        // Message order: the route line, then the trip summary if it is not blank,
                        // then a blank line and the explanation of shared planning.
                        StringBuilder message = new StringBuilder(AppUtils.joinWithArrows(mainActivity8, trip));
                        String text = TripStore.summary(trip);
                        if (StringUtils.isBlank(text)) {
                            text = null;
                        }
                        if (text != null) {
                            message.append("\n").append(text);
                        }
                        message.append("\n\n").append(EventHelper.formatText("Ihr plant die Reise gemeinsam: Änderungen am Reiseplan und an der Packliste sehen alle. Deine App-Häkchen und Erinnerungen bleiben privat."));
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity8).setTitle(EventHelper.formatText("Einladung zum gemeinsamen Planen")).setMessage(message.toString());
                        String joinLabel = EventHelper.formatText("Mitplanen");
                        final String str9 = (String) this.third;
                        final String str10 = (String) this.fourth;
                        // The "Mitplanen" button hands the activity and the two stored strings to
                        // DialogButtonAction kind 1.
                        AlertDialog.Builder withJoin = builder.setPositiveButton(joinLabel, new DialogButtonAction(mainActivity8, str9, str10, 1));
                        HashUtil.setNegativeButton("Abbrechen", new Object[0], withJoin, null);
                        return;
                    }
                    return;
                case 10:
                    final Context context = (Context) this.first;
                    final ShareInfo info = (ShareInfo) this.second;
                    try {
                        AccountSync accountSync3 = AccountSync.instance;
                        Intrinsics.checkNotNull(context);
                        result = AccountSync.shareRequest(context, "POST", "einladung", new JSONObject().put("id", info.id));
                    } catch (Exception e3) {
                        // A failed request is turned into status 0 with an empty body. The default
                        // kind then sees a non-200 status, finds no "fehler" text and shows the
                        // fallback message.
                        Integer num = 0;
                        JSONObject jSONObject4 = new JSONObject();
                        result = new Pair(num, jSONObject4);
                    }
                    MainActivity mainActivity9 = (MainActivity) this.third;
                    Handler handler3 = mainActivity9.mainHandler;
                    Object obj6 = this.fourth;
                    // Posts the default kind with the reply, the activity, the trip and the share
                    // info.
                    handler3.post(new BackgroundTask2(result, mainActivity9, (Trip) obj6, info, 11));
                    return;
                default:
                    Pair pair6 = (Pair) this.first;
                    int status3 = ((Number) pair6.first).intValue();
                    MainActivity mainActivity10 = (MainActivity) this.second;
                    if (status3 != 200) {
                        String error4 = ((JSONObject) pair6.second).optString("fehler");
                        EventHelper.showToast(mainActivity10, StringUtils.isBlank(error4) ? EventHelper.formatText("Keine Verbindung zum Server.") : error4);
                        return;
                    }
                    Trip trip2 = (Trip) this.third;
                    ShareInfo shared = trip2.shared;
                    // The new link is stored only if the trip is still shared under the same id
                    // the request was made for.
                    if (shared != null) {
                        String newId = ((ShareInfo) this.fourth).id;
                        if (Intrinsics.areEqual(shared.id, newId)) {
                            String optString = ((JSONObject) pair6.second).optString("link");
                            Intrinsics.checkNotNullParameter(optString, "<set-?>");
                            shared.link = optString;
                        }
                    }
                    // Saves, shows a toast and opens the share flow with the new link whether or
                    // not the stored link was updated.
                    TripStore.INSTANCE.save(mainActivity10);
                    EventHelper.showToast(mainActivity10, EventHelper.formatText("Neue Einladung erstellt, der alte Link gilt nicht mehr."));
                    String optString2 = ((JSONObject) pair6.second).optString("link");
                    Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
                    TripSharing.shareTrip(mainActivity10, trip2, "planen", optString2);
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
