/*
 * Multipurpose Runnable whose kind selects one of eight jobs, reading the untyped slots first
 * through fourth differently for each. Some kinds cross threads in pairs: kind 3 sends a note in
 * the background and posts kind 2 to show the outcome, and kind 0 looks up flights and posts
 * BackgroundWork. Kind 6 sends a suggestion and posts the response to the given handler, and kind
 * 7 loads weather and returns through runOnUiThread. Kinds 1, 2, 4 and 5 work on views or dialogs.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import a.Pair;
import l.ValueCallback;
import m.BoolRef;
import m.Checks;
import m.Holder;
import u.StringUtils;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * The typed constructors fix kind at 3 (note), 5 (filter), 4 (link) and 7 (weather); the two
     * general constructors accept any kind, including 0, 1, 2 and 6.
     */
    public final int kind;
    public final Object second;
    public final Object first;
    public final HostActivity activity;
    public final Object third;
    public final Object fourth;

    public BackgroundTask(Context context, String text, HostActivity hostActivity, JSONObject jsonObject, LinearLayout linearLayout) {
        this.kind = 3;
        this.second = context;
        this.first = text;
        this.activity = hostActivity;
        this.third = jsonObject;
        this.fourth = linearLayout;
    }

    public BackgroundTask(EditText editText, Holder callbackHolder, List entries, ListView listView, HostActivity hostActivity) {
        this.kind = 5;
        this.first = editText;
        this.second = callbackHolder;
        this.third = entries;
        this.fourth = listView;
        this.activity = hostActivity;
    }

    /**
     * General constructor; the caller must put objects in the slots that the chosen kind casts
     * them to, or run() throws ClassCastException.
     */
    public BackgroundTask(Object first, Object second, HostActivity hostActivity, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.activity = hostActivity;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * The activity stored in fourth opens a matched link, while hostActivity is used for the
     * canOpen check and the details fallback.
     */
    public BackgroundTask(ArrayList links, HostActivity hostActivity, String packageName, String name, HostActivity launcher) {
        this.kind = 4;
        this.third = links;
        this.activity = hostActivity;
        this.first = packageName;
        this.second = name;
        this.fourth = launcher;
    }

    public BackgroundTask(WeatherData weatherData, HostActivity hostActivity, LinearLayout linearLayout, TextView textView, String text) {
        this.kind = 7;
        this.second = weatherData;
        this.activity = hostActivity;
        this.fourth = linearLayout;
        this.third = textView;
        this.first = text;
    }

    /**
     * Same as the other general constructor, but third is typed as KeyEvent.Callback, which views
     * such as TextView implement.
     */
    public BackgroundTask(HostActivity hostActivity, Object first, Object second, KeyEvent.Callback third, Object fourth, int kind) {
        this.kind = kind;
        this.activity = hostActivity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // The outer catch passes any Throwable through rethrow unchanged, including checked ones
        // such as a JSONException from put.
        try {
            HostActivity activity = this.activity;
            Object first = this.first;
            Object second = this.second;
            Object third = this.third;
            Object fourth = this.fourth;
            switch (this.kind) {
                case 0: {
                    String firstText = (String) first;
                    String secondText = (String) second;
                    Holder result = new Holder();
                    BoolRef failed = new BoolRef();
                    try {
                        // first and second go into a "flight" PlanItem; an empty result list
                        // yields null text rather than a failure.
                        List list = FlightLookup.lookup(activity, new PlanItem("", "flight", null, firstText, null, null, secondText, 8180));
                        result.value = !list.isEmpty() ? EventUtils.describeFlights(activity, list) : null;
                    } catch (Exception e) {
                        // failed tells an exception apart from an empty match, since both leave
                        // result.value null.
                        failed.value = true;
                    }
                    Handler handler = activity.handler;
                    // The result is handed to the UI thread together with the text view from third
                    // and the map from fourth.
                    handler.post(new BackgroundWork(failed, (TextView) third, result, (LinkedHashMap) fourth, 0));
                    return;
                }
                case 1: {
                    Dialog dialog = (AlertDialog) first;
                    // A dialog that was closed while the request ran is left untouched.
                    if (dialog.isShowing()) {
                        Pair response = (Pair) second;
                        // Status 401 closes the dialog, shows a sign-out toast and re-renders.
                        // Status 200 passes the "sitzungen" array to the fill callback. Anything
                        // else, including a null response, shows an info text in the layout.
                        if (response != null && ((Number) response.first).intValue() == 401) {
                            dialog.dismiss();
                            EventUtils.showToast(activity, EventUtils.translate("Abgemeldet. Bitte neu anmelden."));
                            TripLayouts.renderScreen(activity, null);
                        } else if (response != null && ((Number) response.first).intValue() == 200) {
                            Object fill = ((Holder) third).value;
                            if (fill == null) {
                                // A fill callback never stored in the holder is reported as an
                                // uninitialized property instead of being skipped.
                                Checks.throwUninitializedProperty("fill");
                                throw null;
                            }
                            ((ValueCallback) fill).invoke(((JSONObject) response.second).optJSONArray("sitzungen"));
                        } else {
                            String message = EventUtils.translate("Die Liste ist gerade nicht abrufbar.");
                            EventUtils.showInfoText((LinearLayout) fourth, message, activity);
                        }
                    }
                    return;
                }
                case 2: {
                    Pair response = (Pair) first;
                    if (response != null && ((Number) response.first).intValue() == 200) {
                        // On 200 the server's "s" value is written into the request JSON before it
                        // is shown, so the displayed request carries it.
                        String code = ((JSONObject) response.second).optString("s");
                        JSONObject request = (JSONObject) second;
                        request.put("s", code);
                        LinearLayout layout = (LinearLayout) third;
                        EventUtils.showRequest((Context) fourth, layout, request, activity);
                        EventUtils.showToast(activity, EventUtils.translate("Anfrage gesendet."));
                    } else {
                        // The message is the body's non-blank "fehler" field if there is one;
                        // otherwise it is the translated fallback, which is used for a null
                        // response, a null body, or a body without that field.
                        String message = null;
                        if (response != null) {
                            JSONObject body = (JSONObject) response.second;
                            if (body != null) {
                                String error = body.optString("fehler");
                                if (error != null && !StringUtils.isBlank(error)) {
                                    message = error;
                                }
                            }
                        }
                        if (message == null) {
                            message = EventUtils.translate("Keine Verbindung");
                        }
                        EventUtils.showToast(activity, message);
                    }
                    return;
                }
                case 3: {
                    Context context = (Context) second;
                    String note = (String) first;
                    Object result = null;
                    try {
                        ApiClient apiClient = ApiClient.INSTANCE;
                        // Any failure leaves result null, which kind 2 then treats as an error and
                        // shows the fallback message.
                        result = ApiClient.request(context, "POST", "anfragen", new JSONObject().put("notiz", note));
                    } catch (Exception e) {
                    }
                    Handler handler = activity.handler;
                    LinearLayout layout = (LinearLayout) fourth;
                    JSONObject request = (JSONObject) third;
                    // The argument order (response, request, layout, context) matches the slots
                    // that kind 2 casts, so kind 2 runs next on the handler's thread.
                    handler.post(new BackgroundTask(result, request, activity, layout, context, 2));
                    return;
                }
                case 4: {
                    AppLink match = null;
                    // The first matching link wins. It matches if the package name is non-empty
                    // and equal to the link's, or if the link's name equals second; since && binds
                    // tighter than ||, a name match counts even when the package name is empty.
                    for (Object item : (ArrayList) third) {
                        AppLink link = (AppLink) item;
                        String packageName = (String) first;
                        if (packageName.length() > 0 && Checks.areEqual(link.packageName, packageName) || link.name.equals((String) second)) {
                            match = link;
                            break;
                        }
                    }
                    if (match != null) {
                        // An openable link with a null target does nothing; a link that cannot be
                        // opened shows its details instead.
                        if (EventUtils.canOpen(activity, match)) {
                            String target = match.target;
                            if (target != null) {
                                EventUtils.open((HostActivity) fourth, target);
                            }
                        } else {
                            TripLayouts.showLinkDetails(activity, match);
                        }
                    }
                    return;
                }
                case 5: {
                    // The current query text is read on every run, so each run refilters the list
                    // from scratch.
                    String query = ((EditText) first).getText().toString();
                    EventUtils.showFilteredEvents((Holder) second, (List) third, (ListView) fourth, activity, query);
                    return;
                }
                case 6: {
                    JSONObject body = (JSONObject) first;
                    Pair response;
                    try {
                        ApiClient apiClient = ApiClient.INSTANCE;
                        response = ApiClient.call(activity, "POST", "vorschlag", body);
                    } catch (Exception e) {
                        // An exception becomes a synthetic response with status 0 and an empty
                        // body, so BackgroundWork always receives a non-null pair.
                        Integer status = 0;
                        JSONObject empty = new JSONObject();
                        response = new Pair(status, empty);
                    }
                    AlertDialog dialog = (AlertDialog) third;
                    Button button = (Button) fourth;
                    BackgroundWork work = new BackgroundWork(response, dialog, activity, button, 12);
                    ((Handler) second).post(work);
                    return;
                }
                default: {
                    WeatherData weather = (WeatherData) second;
                    JSONObject forecast = null;
                    try {
                        HashMap cache = WeatherService.cache;
                        // forecast stays null if loading fails, and FlightRunnable then receives
                        // null.
                        forecast = WeatherService.load(weather.latitude, weather.longitude);
                    } catch (Exception e) {
                    }
                    LinearLayout layout = (LinearLayout) fourth;
                    TextView textView = (TextView) third;
                    String text = (String) first;
                    // runOnUiThread runs the runnable at once when already on the UI thread;
                    // otherwise it posts it.
                    activity.runOnUiThread(new FlightRunnable(layout, textView, text, forecast, weather, activity));
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
