/*
 * Runnable for five dialog and screen jobs, chosen by the constructor that sets kind. Each
 * constructor stores its arguments in the same five generic fields, and their meaning depends on
 * kind. run() reads the fields back and casts them to the types its case expects, so a field only
 * has the right type under the kind its constructor set. Kinds 3 and 4 do blocking requests and
 * then pass their results on through a Handler or runOnUiThread. Kinds 0 to 2 act on views
 * directly.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import a.Pair;
import l.Function1;
import arrays.Intrinsics;
import arrays.ObjectRef;

/*
 * Fasst fuenf Dialog-Aufgaben zusammen, unterschieden ueber kind:
 * 0 wertet die Antwort mit den Sitzungen aus, solange der Dialog noch offen ist,
 * 1 sucht einen Eintrag in der Liste und oeffnet ihn,
 * 2 aktualisiert die Suchliste mit dem eingegebenen Text,
 * 3 schickt einen Vorschlag an den Server und reicht die Antwort an den Handler weiter,
 * 4 holt die Wetterdaten und zeigt sie auf dem UI-Thread an.
 */
public final class DialogTask implements Runnable {
    /**
     * These four fields are shared across kinds. For example, target is the app list for kind 1,
     * the search field for kind 2, the dialog for kinds 0 and 3 and the ClimateData for kind 4.
     */
    public final Object target;
    public final Object data;
    public final MainActivity activity;
    public final Object extra;
    public final KeyEvent.Callback view;

    /**
     * Set to 0 through 4 by the constructors. run() has no default branch.
     */
    public final int kind;

    /**
     * Kind 1: name is compared with package names and city with entry names. piece is the activity
     * used to open a found link.
     */
    public DialogTask(ArrayList list, MainActivity activity, String name, String city, MainActivity piece) {
        this.kind = 1;
        this.target = list;
        this.activity = activity;
        this.data = name;
        this.extra = city;
        this.view = piece;
    }

    /**
     * Kind 2: st and the full city list are passed through to updateSearchList together with the
     * typed query.
     */
    public DialogTask(EditText searchField, ObjectRef st, List allCities, ListView listView, MainActivity activity) {
        this.kind = 2;
        this.target = searchField;
        this.extra = st;
        this.data = allCities;
        this.view = listView;
        this.activity = activity;
    }

    /**
     * Kind 0: res pairs an HTTP status with a JSON body. fill is an ObjectRef whose element must
     * hold a Function1 by the time run executes.
     */
    public DialogTask(AlertDialog dlg, Pair res, MainActivity activity, ObjectRef fill, LinearLayout box) {
        this.kind = 0;
        this.target = dlg;
        this.data = res;
        this.activity = activity;
        this.extra = fill;
        this.view = box;
    }

    /**
     * Kind 3: the handler receives the follow-up task. The dialog and button go along with it.
     */
    public DialogTask(MainActivity activity, JSONObject body, Handler handler, AlertDialog dialog, Button okBtn) {
        this.kind = 3;
        this.activity = activity;
        this.data = body;
        this.extra = handler;
        this.target = dialog;
        this.view = okBtn;
    }

    /**
     * Kind 4: the weather coordinates drive the forecast request. The layout, text line and
     * condition go on to the UI task.
     */
    public DialogTask(ClimateData weather, MainActivity activity, LinearLayout climate, TextView airZeile, String condition) {
        this.kind = 4;
        this.target = weather;
        this.activity = activity;
        this.view = climate;
        this.data = airZeile;
        this.extra = condition;
    }

    @Override
    public final void run() {
        Object target = this.target;
        Object data = this.data;
        Object extra = this.extra;
        MainActivity activity = this.activity;
        KeyEvent.Callback view = this.view;
        switch (kind) {
            case 0:
                AlertDialog dlg = (AlertDialog) target;
                // If the dialog has already been closed, the response is dropped and nothing
                // happens.
                if (dlg.isShowing()) {
                    Pair res = (Pair) data;
                    // Status 401 dismisses the dialog, shows a sign-out toast and re-renders the
                    // screen. A null result takes the failure path, not the sign-out path.
                    if (res == null || ((Number) res.first).intValue() != 401) {
                        // Only status 200 passes the "sitzungen" array to fill. optJSONArray
                        // yields null for a missing key, and the callback then receives that null.
                        if (res != null && ((Number) res.first).intValue() == 200) {
                            Object lokal = ((ObjectRef) extra).element;
                            if (lokal != null) {
                                ((Function1) lokal).invoke(((JSONObject) res.second).optJSONArray("sitzungen"));
                                break;
                            } else {
                                // If fill has not been set yet, Intrinsics throws an exception
                                // instead of skipping the update.
                                Intrinsics.throwUninitializedPropertyAccessException("fill");
                                throw null;
                            }
                        } else {
                            // Any other status, or a null result, shows an info row in the given
                            // box.
                            String str = EventHelper.formatText("Die Liste ist gerade nicht abrufbar.");
                            EventHelper.showInfoRow((LinearLayout) view, str, activity);
                            break;
                        }
                    } else {
                        dlg.dismiss();
                        EventHelper.showToast(activity, EventHelper.formatText("Abgemeldet. Bitte neu anmelden."));
                        AppUtils.renderScreen(activity, null);
                        break;
                    }
                } else {
                    break;
                }
            case 1:
                String lookup = (String) data;
                String key = (String) extra;
                AppEntry entry = null;
                // The first matching entry wins. The package check applies only to a non-empty
                // lookup, so with lookup "" and key "X" an entry matches only by its name "X".
                for (Object obj : (ArrayList) target) {
                    if ((lookup.length() > 0 && Intrinsics.areEqual(((AppEntry) obj).packageName, lookup)) || ((AppEntry) obj).name.equals(key)) {
                        entry = (AppEntry) obj;
                        break;
                    }
                }
                AppEntry app = entry;
                // No match does nothing. A ready entry opens its url, if it has one, through the
                // stored view activity. Otherwise the store page is opened.
                if (app != null) {
                    if (EventHelper.isReady(activity, app)) {
                        String str2 = app.url;
                        if (str2 != null) {
                            MainActivity combo = (MainActivity) view;
                            EventHelper.openLink(combo, str2);
                        }
                    } else {
                        AppUtils.openInStore(activity, app);
                    }
                }
                break;
            case 2:
                // The text is read when the task runs, so the list reflects what has been typed by
                // then.
                String query = ((EditText) target).getText().toString();
                EventHelper.updateSearchList((ObjectRef) extra, (List) data, (ListView) view, activity, query);
                break;
            case 3:
                JSONObject body = (JSONObject) data;
                MainActivity ctx = activity;
                Pair lok;
                try {
                    AccountSync accountSync = AccountSync.INSTANCE;
                    // Any exception becomes status 0 with an empty body, so the follow-up always
                    // receives a Pair.
                    lok = AccountSync.chatRequest(ctx, "POST", "vorschlag", body);
                } catch (Exception e) {
                    lok = new Pair(0, new JSONObject());
                }
                // The result is handled by BackgroundTask2 kind 8, posted to the handler from the
                // constructor together with the dialog and button.
                BackgroundTask2 followUp = new BackgroundTask2(lok, (AlertDialog) target, ctx, (Button) view, 8);
                Handler uiHandler = (Handler) extra;
                uiHandler.post(followUp);
                break;
            case 4:
                ClimateData w = (ClimateData) target;
                JSONObject climateSnapshot = null;
                try {
                    HashMap map = WeatherForecast.forecastCache;
                    // A failed forecast leaves climateSnapshot null, and ActionTask2 receives that
                    // null.
                    climateSnapshot = WeatherForecast.getForecast(w.latitude, w.longitude);
                } catch (Exception e2) {
                }
                LinearLayout climateInterim = (LinearLayout) view;
                TextView airLine = (TextView) data;
                String text = (String) extra;
                // The view update goes through runOnUiThread because this case first performed a
                // request.
                activity.runOnUiThread(new ActionTask2(climateInterim, airLine, text, climateSnapshot, w, activity));
                break;
        }
    }
}
