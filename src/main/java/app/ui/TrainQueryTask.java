/*
 * Fetches live data for one train journey and renders it into views supplied by the caller, using
 * two passes of the same class. A task built with a query string (mode 0) performs the HTTP GET,
 * substitutes status 0 and an empty object on any exception, and then posts a mode-1 copy holding
 * the result to the activity's mainHandler. The mode-1 pass clears busy and stops if online is
 * false. Otherwise it fills the message, times, updated and source views and rebuilds the stop
 * list. PlanItem.number may be rewritten on the way, which is signalled through nameChanged.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import a.Pair;
import b.CollectionsKt;
import m.Ref;
import u.StringsKt;

public final class TrainQueryTask implements Runnable {
    /**
     * Mode 0 does the request and mode 1 the view update; each constructor fixes the mode, and
     * payload is a String in mode 0 and a Pair of status and JSON in mode 1.
     */
    public final int mode;
    public final Serializable payload;
    public final HostActivity screen;

    /**
     * Used for the request pass; the query is appended unchanged after the question mark of the
     * request path.
     */
    public TrainQueryTask(String query, HostActivity activity, Ref.BooleanRef running, Ref.BooleanRef active, TextView tv, LinearLayout ll, TextView times, TextView updated, PlanItem item, Ref.BooleanRef flag, TextView source) {
        this.mode = 0;
        this.payload = query;
        this.screen = activity;
        this.busy = running;
        this.online = active;
        this.messageView = tv;
        this.stopsView = ll;
        this.timesView = times;
        this.updatedView = updated;
        this.trip = item;
        this.nameChanged = flag;
        this.sourceView = source;
    }

    /**
     * busy and online are shared with the code that started the task: busy is reset when the
     * result arrives, and online decides whether the result is shown at all.
     */
    public final Ref.BooleanRef busy;
    public final Ref.BooleanRef online;
    public final TextView messageView;
    public final LinearLayout stopsView;
    public final TextView timesView;
    public final TextView updatedView;
    public final PlanItem trip;
    /**
     * Set to true when plan.number was replaced from the response, letting the holder of this
     * reference see that the name changed.
     */
    public final Ref.BooleanRef nameChanged;
    public final TextView sourceView;

    /**
     * Used for the UI pass; it takes the same references as the request pass plus the response
     * pair.
     */
    public TrainQueryTask(Ref.BooleanRef running, Ref.BooleanRef active, Pair<Integer, JSONObject> payload, TextView tv, LinearLayout ll, TextView times, TextView updated, PlanItem item, Ref.BooleanRef flag, TextView source, HostActivity activity) {
        this.mode = 1;
        this.payload = payload;
        this.screen = activity;
        this.busy = running;
        this.online = active;
        this.messageView = tv;
        this.stopsView = ll;
        this.timesView = times;
        this.updatedView = updated;
        this.trip = item;
        this.nameChanged = flag;
        this.sourceView = source;
    }

    @Override
    public final void run() {
        try {
            switch (mode) {
                case 0: {
                    String str = (String) payload;
                    Pair<Integer, JSONObject> result;
                    try {
                        ApiClient client = ApiClient.INSTANCE;
                        // Any thrown exception, such as a network failure, becomes status 0 with
                        // an empty object, which the UI pass treats like any non-200 answer.
                        result = ApiClient.request("GET", "/bahn?".concat(str), null, null);
                    } catch (Exception ignored) {
                        int status = 0;
                        JSONObject empty = new JSONObject();
                        result = new Pair<>(status, empty);
                    }
                    final Pair<Integer, JSONObject> r = result;
                    HostActivity currentScreen = this.screen;
                    // The views are updated from the thread behind mainHandler, not from the
                    // thread that made the request; the new task carries every reference
                    // unchanged.
                    currentScreen.mainHandler.post(new TrainQueryTask(busy, online, r, messageView, stopsView, timesView, updatedView, trip, nameChanged, sourceView, currentScreen));
                    return;
                }
                default: {
                    Ref.BooleanRef busyRef = this.busy;
                    Ref.BooleanRef onlineRef = this.online;
                    Pair<Integer, JSONObject> r = (Pair<Integer, JSONObject>) payload;
                    TextView tv = this.messageView;
                    LinearLayout ll = this.stopsView;
                    TextView timesTv = this.timesView;
                    TextView updatedTv = this.updatedView;
                    PlanItem plan = this.trip;
                    Ref.BooleanRef nameUpdRef = this.nameChanged;
                    TextView sourceTv = this.sourceView;
                    HostActivity activity = this.screen;
                    // busy is cleared before any early return, so it never stays set after a
                    // result arrives.
                    busyRef.element = false;
                    // When online is false, the result is dropped and no view changes.
                    if (!onlineRef.element) return;
                    if (r.first.intValue() != 200) {
                        tv.setText(EventUtils.translate("Live-Daten gerade nicht erreichbar. Bitte gleich noch einmal versuchen."));
                        return;
                    }
                    JSONObject data = r.second;
                    // The stop list and both time views are emptied only after a 200 reply, so an
                    // error leaves their previous content in place.
                    ll.removeAllViews();
                    timesTv.setText("");
                    updatedTv.setText("");
                    if (!data.optBoolean("gefunden")) {
                        String label = plan.number;
                        // The not-found message names the train by number, falling back to carrier
                        // when the number is blank, together with the departure station from.
                        String display = StringsKt.isBlank(label) ? plan.carrier : label;
                        tv.setText(EventUtils.translate("Den Zug {0} ab {1} finden wir gerade nicht. Stimmen Zugnummer, Bahnhof und Abfahrtszeit?", display, plan.from));
                        return;
                    }
                    // Ohne Ziffer in der Zugnummer wird der gemeldete Zugname übernommen.
                    Pattern numbr = Pattern.compile("\\d");
                    String numStr = plan.number;
                    // For example, a number of RE has no digit, so a non-blank zug from the
                    // response replaces it, cut to 30 characters; a number such as 123 is never
                    // replaced.
                    if (!numbr.matcher(numStr).find()) {
                        String zugStr = data.optString("zug");
                        if (!StringsKt.isBlank(zugStr)) {
                            String nameZug = data.optString("zug");
                            plan.number = StringsKt.take(nameZug, 30);
                            nameUpdRef.element = true;
                        }
                    }
                    JSONArray hs = data.optJSONArray("halte");
                    // Without a halte array rendering ends here, leaving the stop list and both
                    // time views empty.
                    if (hs == null) {
                        return;
                    }
                    // von and nach are indexes into halte for the departure and arrival stops;
                    // optInt yields 0 when a key is missing.
                    int vi = data.optInt("von");
                    int bi = data.optInt("nach");
                    boolean echtzeit = data.optBoolean("echtzeit");
                    JSONArray qa = data.optJSONArray("quellen");
                    String quellen = qa != null ? qa.toString() : "";
                    if (quellen == null) quellen = "";
                    // Sources are matched as quoted tokens in the array's JSON text, and a list
                    // containing both db and oebb selects the combined notice.
                    boolean db = StringsKt.contains(quellen, "\"db\"", false);
                    boolean oebb = StringsKt.contains(quellen, "\"oebb\"", false);
                    String daten = db && oebb
                            ? EventUtils.translate("Daten: Transitous, Deutsche Bahn und ÖBB, ohne Gewähr.")
                            : db
                            ? EventUtils.translate("Daten: Transitous und Deutsche Bahn, ohne Gewähr.")
                            : oebb
                            ? EventUtils.translate("Daten: Transitous und ÖBB, ohne Gewähr.")
                            : EventUtils.translate("Daten: Transitous, ohne Gewähr.");
                    sourceTv.setText(daten + " " + EventUtils.translate("Quellen") + " \u2197");
                    // An index outside halte makes getJSONObject throw, and the exception leaves
                    // run through rethrow.
                    JSONObject von = hs.getJSONObject(vi);
                    JSONObject nach = hs.getJSONObject(bi);
                    String textStr = data.optString("zug") + (StringsKt.isBlank(data.optString("ziel")) ? "" : " \u2192 " + data.optString("ziel")) + (data.optBoolean("ausfall") ? " \u00b7 " + EventUtils.translate("Fällt aus") : "");
                    tv.setText(textStr);
                    ArrayList<String> zeiten = new ArrayList<>();
                    zeiten.add(EventUtils.translate("Abfahrt {0}", TripLayouts.describeConnection(echtzeit, von, true)));
                    // The arrival line is added only when the two indexes differ; when vi equals
                    // bi, only the departure line shows.
                    if (bi != vi) {
                        zeiten.add(EventUtils.translate("Ankunft {0}", TripLayouts.describeConnection(echtzeit, nach, false)));
                    }
                    timesTv.setText(CollectionsKt.joinToString(zeiten, "\n", null, null, null, 62));
                    // The timetable note appears only when neither echtzeit nor the db flag of the
                    // departure or arrival stop is set.
                    String notec = !echtzeit && !von.optBoolean("db") && !nach.optBoolean("db") ? EventUtils.translate("Noch keine Echtzeitdaten, das sind die Fahrplanzeiten.") + "\n" : "";
                    String pali = !StringsKt.isBlank(data.optString("betreiber")) ? data.optString("betreiber") + " \u00b7 " : "";
                    // Style 3 is DateFormat.SHORT; stand is read as epoch milliseconds and
                    // defaults to 0 when absent.
                    DateFormat df = DateFormat.getTimeInstance(3, Messages.timeLocale);
                    String nowc = df.format(new Date(data.optLong("stand")));
                    updatedTv.setText(notec + pali + EventUtils.translate("Stand {0}", nowc));
                    int acc = hs.length();
                    for (int i = 0; i < acc; i++) {
                        JSONObject stop = hs.getJSONObject(i);
                        LinearLayout row = TripLayouts.createRow(activity);
                        row.setPadding(TripLayouts.dpToPx(activity, 8), TripLayouts.dpToPx(activity, 5), TripLayouts.dpToPx(activity, 8), TripLayouts.dpToPx(activity, 5));
                        // Stops from vi to bi inclusive get the rounded frame and the others are
                        // dimmed; with vi 2 and bi 5, rows 2 to 5 are framed, while rows 0, 1 and
                        // 6 onward fade.
                        if (vi <= i && i <= bi) {
                            row.setBackground(TripLayouts.createRoundedDrawable(activity, activity.theme().outline, 10.0f, null));
                        } else {
                            row.setAlpha(0.55f);
                        }
                        // The first row and the departure row show departure times and every other
                        // row shows arrival times, each falling back to the planned value when the
                        // live one is blank.
                        boolean abf = i == 0 || i == vi;
                        String zeile = abf ? stop.optString("ab") : stop.optString("an");
                        if (StringsKt.isBlank(zeile)) {
                            zeile = abf ? stop.optString("abPlan") : stop.optString("anPlan");
                        }
                        String minKey = abf ? "abMin" : "anMin";
                        Integer verspaetung = TripLayouts.optInteger(stop, minKey);
                        // A suffix such as (+3) appears only for positive minutes, and only when
                        // live data applies to the whole answer or to this stop.
                        String suffix = (echtzeit || stop.optBoolean("db")) && verspaetung != null && verspaetung > 0 ? " (+" + verspaetung + ")" : "";
                        TextView zeitTv = TripLayouts.createTextView(activity, zeile + suffix, 14.0f, activity.theme().surface, false);
                        row.addView(zeitTv, new LinearLayout.LayoutParams(TripLayouts.dpToPx(activity, 92), -2));
                        LinearLayout ortCol = TripLayouts.createColumn(activity);
                        String stopName = stop.optString("name");
                        TextView nameTv = TripLayouts.createTextView(activity, stopName, 14.0f, activity.theme().surface, true);
                        if (stop.optBoolean("ausfall")) {
                            // Flag 16 is Paint.STRIKE_THRU_TEXT_FLAG, so cancelled stops are
                            // struck through.
                            nameTv.setPaintFlags(nameTv.getPaintFlags() | 16);
                        }
                        ortCol.addView(nameTv);
                        String gleisInfo = TripLayouts.describeTrack(stop);
                        String promotedKey = stop.optBoolean("ausfall") ? EventUtils.translate("Fällt aus") : "";
                        ArrayList sub = new ArrayList();
                        // Track info and the cancellation text are kept only when non-blank and
                        // are joined with a middle dot; the sub-line is added only if something
                        // remains.
                        for (Object item : b.j_2.w(new String[]{gleisInfo, promotedKey})) {
                            if (!StringsKt.isBlank((String) item)) {
                                sub.add(item);
                            }
                        }
                        String subStr = CollectionsKt.joinToString(sub, " \u00b7 ", null, null, null, 62);
                        if (!StringsKt.isBlank(subStr)) {
                            ortCol.addView(TripLayouts.createTextView(activity, subStr, 12.0f, activity.theme().surfaceVariant, false));
                        }
                        row.addView(ortCol, new LinearLayout.LayoutParams(0, -2, 1.0f));
                        ll.addView(row, TripLayouts.makeLayoutParams(activity, 0, 0, 0, 2, 0, 0, 55));
                    }
                }
            }
        } catch (Throwable thrown) {
            // JSON-Fehler werden ungeprüft weitergereicht.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
