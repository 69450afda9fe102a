/*
 * Keeps every saved trip in one static list, stores it as an object whose "trips" key holds the
 * array, and converts trips to and from JSON. The list-touching instance methods are synchronized.
 * load reads the file at most once per process. addTrip, importTrips and markUpdated change the
 * list and then rewrite the whole file through save. importTrips decides merges by comparing the
 * updatedAt stamp that markUpdated sets. The static helpers parse and format yyyy-MM-dd day
 * strings in the default time zone and build the one-line trip summary.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Gespeicherte Reisen; Ablage in trips.json im App-Verzeichnis.
public final class TripStore {
    /**
     * Shared instance. The synchronized methods lock on whichever instance they are called
     * through, so callers must use INSTANCE for those methods to exclude each other.
     */
    public static final TripStore INSTANCE = new TripStore();

    /**
     * Process-wide list kept in insertion order. importTrips replaces a newer duplicate by
     * removing it and adding it again, so an updated trip moves to the end.
     */
    public static final ArrayList<Trip> TRIPS = new ArrayList<>();
    /**
     * Set by the first load call whatever the outcome, so later calls never read the file again,
     * even after a failed parse.
     */
    public static boolean loaded = false;

    /**
     * markUpdated reads this once into a local, so a concurrent reassignment to null cannot happen
     * between the check and the call.
     */
    public static volatile SearchClickListener listener = null;

    /** Alle Reisen, sortiert nach Abschluss, Beginn, letzter Änderung und ID. */
    public final synchronized List<Trip> allTrips() {
        return b.i_2.O(TRIPS, a.d_2.f((Trip t) -> t.isClosed(), (Trip t) -> { return t.startDate; }, (Trip t) -> t.updatedAt, (Trip t) -> t.tripId));
    }

    /** Alle Reisen als JSON-Array. */
    public final synchronized JSONArray toJsonArray() {
        JSONArray arr = new JSONArray();
        for (Trip t : TRIPS) arr.put(tripToJson(t));
        return arr;
    }

    public final synchronized void addTrip(Context ctx, Trip t) {
        // There is no check for an existing tripId, and each add rewrites the whole file.
        TRIPS.add(t);
        save(ctx);
    }

    public final synchronized Trip findTrip(String id) {
        // Linear scan that returns the first match; Objects.equals also lets a null id match a
        // trip whose tripId is null.
        for (Trip t : TRIPS) {
            if (Objects.equals(t.tripId, id)) return t;
        }
        return null;
    }

    /**
     * Reisen aus einem Export-JSON mergen: neue kommen dazu, gleiche IDs
     * zählen ihr neuester Stand. Bei gleicher ID gilt die zuletzt geänderte
     * Reise.
     */
    public final synchronized int importTrips(MainActivity activity, JSONArray arr) throws JSONException {
        // A null array changes nothing and skips the save.
        if (arr == null) return 0;
        int count = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // An entry without an id gets a fresh id from parseTrip, so it never matches an
            // existing trip and always counts as new. A JSONException thrown here ends the import:
            // trips added so far stay in memory but are not saved.
            Trip t = parseTrip(o);
            if (t == null) continue;
            Trip existing = findTrip(t.tripId);
            // Only new trips are counted. Example: one unknown trip plus a newer copy of a known
            // one returns 1.
            if (existing == null) {
                TRIPS.add(t);
                count++;
            } else if (t.updatedAt > existing.updatedAt) {
                TRIPS.remove(existing);
                TRIPS.add(t);
            }
        }
        // The save runs even when nothing changed.
        save(activity);
        return count;
    }

    public final synchronized void load(Context ctx) {
        if (loaded) {
            return;
        }
        loaded = true;
        File f = new File(ctx.getFilesDir(), "trips.json");
        // A missing file leaves the list empty. Because loaded is already true, a file written
        // later is not read in this process.
        if (!f.exists()) {
            return;
        }
        try {
            JSONObject o = new JSONObject(EventHelper.readFileText(f));
            // A missing or non-array "trips" key is treated as no trips.
            JSONArray arr = o.optJSONArray("trips");
            if (arr == null) {
                arr = new JSONArray();
            }
            // Trips are collected in a temporary list first. An entry that is not an object makes
            // getJSONObject throw, so a parse failure partway through adds nothing, and the catch
            // below takes over.
            ArrayList<Trip> loadedTrips = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                Trip t = parseTrip(arr.getJSONObject(i));
                if (t != null) {
                    loadedTrips.add(t);
                }
            }
            TRIPS.addAll(loadedTrips);
        } catch (Exception e) {
            // Beschädigte Datei beiseitelegen.
            AccountSync.quarantineFile(ctx, f);
        }
    }

    public final synchronized void save(Context ctx) {
        try {
            JSONObject o = new JSONObject();
            o.put("trips", toJsonArray());
            File f = new File(ctx.getFilesDir(), "trips.json");
            // Indents by one space. The whole list is serialized on every call, so the file always
            // mirrors TRIPS.
            final String text = o.toString(1);
            EventHelper.writeFileAtomically(f, text);
        } catch (JSONException ex) {
            // sneakyThrow never returns; the throw here only lets the method end visibly.
            throw sneakyThrow(ex);
        }
    }

    /** Eine Reise als geändert markieren (setzt den Synchronisations-Zeitstempel) und sichern. */
    public final synchronized void markUpdated(Context ctx, Trip t) {
        // importTrips compares exactly this stamp, so a trip that was marked later wins the merge.
        t.updatedAt = System.currentTimeMillis();
        save(ctx);
        // Geteilte Reisen dem Listener melden.
        if (t.shared != null || t.viewLink != null) {
            SearchClickListener current = listener;
            if (current != null) current.onTripChanged(t.tripId);
        }
    }

    /**
     * Keys are the same ones parseTrip reads. city is written only when non-null, and items, stops
     * and plan only when non-empty; parseTrip falls back to empty lists when those keys are
     * absent.
     */
    public static JSONObject tripToJson(Trip t) {
        try {
            JSONObject o = new JSONObject();
            o.put("id", t.tripId);
            o.put("code", t.tripCode);
            if (t.city != null) o.put("city", t.city);
            o.put("start", t.startDate);
            o.put("end", t.endDate);
            o.put("done", new JSONArray(b.i_2.S(t.doneItems)));
            o.put("allApps", t.allApps);
            o.put("reminded", t.remindedDate);
            o.put("updated", t.updatedAt);
            // The closed key is written only when u.i_2.F does not hold for closedDate.
            if (!u.i_2.F(t.closedDate)) {
                o.put("closed", t.closedDate);
            }
            if (!t.items.isEmpty()) {
                JSONArray items = new JSONArray();
                for (PackItem it : t.items) {
                    items.put(new JSONObject().put("text", it.text).put("done", it.done));
                }
                o.put("items", items);
            }
            if (!t.stops.isEmpty()) {
                JSONArray stops = new JSONArray();
                for (Stop s : t.stops) {
                    JSONObject so = new JSONObject().put("code", s.code);
                    if (s.city != null) so.put("city", s.city);
                    stops.put(so.put("start", s.start).put("end", s.end));
                }
                o.put("stops", stops);
            }
            if (!t.plan.isEmpty()) {
                JSONArray plan = new JSONArray();
                for (PlanItem e : t.plan) {
                    JSONObject po = new JSONObject();
                    po.put("id", e.id);
                    po.put("kind", e.kind);
                    PlanItem.putText(po, "title", e.title);
                    PlanItem.putText(po, "num", e.number);
                    PlanItem.putText(po, "from", e.from);
                    PlanItem.putText(po, "to", e.to);
                    PlanItem.putText(po, "start", e.start);
                    PlanItem.putText(po, "end", e.end);
                    PlanItem.putText(po, "seat", e.seat);
                    PlanItem.putText(po, "info", e.info);
                    PlanItem.putText(po, "ref", e.ref);
                    PlanItem.putText(po, "note", e.note);
                    PlanItem.putText(po, "rem", e.reminder);
                    PlanItem.putText(po, "cs", e.cs);
                    plan.put(po);
                }
                o.put("plan", plan);
            }
            if (t.shared != null || t.viewLink != null) {
                JSONObject tl = new JSONObject();
                if (t.shared != null) tl.put("p", t.shared.toJson());
                if (t.viewLink != null) tl.put("l", t.viewLink.toJson());
                // The sharing data is nested under "teilen", with "p" for shared and "l" for
                // viewLink; parseTrip reads the same keys.
                o.put("teilen", tl);
            }
            return o;
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Kalender (Ortszeit) eines JJJJ-MM-TT-Tages; ohne lesbares Datum die
     * aktuelle Zeit.
     */
    public static Calendar parseCalendar(String iso) {
        // The result starts as the current moment, so an empty or unreadable string returns now. A
        // parsed day gives local midnight.
        Calendar cal = Calendar.getInstance();
        try {
            if (!u.i_2.F(iso)) {
                // The format is lenient by default, so day 30 of month 02 rolls over into the
                // following month instead of failing.
                Date d = dateFormat().parse(iso);
                cal.setTime(d);
            }
        } catch (Exception ignored) {
        }
        return cal;
    }

    public static String formatDate(int year, int month0, int day) {
        // month0 is zero-based, as in Calendar, so month0 0 prints as 01. The fields are
        // zero-padded to 4, 2 and 2 digits.
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month0 + 1, day);
    }

    /** Kalendertage bis ein ISO-Tag (0 = heute, negativ = vorbei); null ohne Datum. */
    public static Integer daysUntil(String iso) {
        if (u.i_2.F(iso)) return null;
        try {
            SimpleDateFormat f = dateFormat();
            // Both sides are parsed to local midnight, so the time of day drops out.
            long today = f.parse(today()).getTime();
            long day = f.parse(iso).getTime();
            // Rounding absorbs daylight-saving days. A 25-hour gap gives 90,000,000 / 86,400,000 =
            // 1.04, which rounds to 1.
            return (int) Math.round((day - today) / 86_400_000.0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a fresh instance on each call, because SimpleDateFormat is not thread-safe.
     * Locale.ROOT keeps the digits and pattern independent of the user's language.
     */
    public static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(TimeZone.getDefault());
        return f;
    }

    /** Heutiges Datum als ISO-Tag. */
    public static String today() {
        return dateFormat().format(new Date());
    }

    /** Kurzzeile einer Reise: Zeitraum und Status. */
    public static String summary(Trip t) {
        // Closed trips show their range, if they have a start, followed only by the completed
        // marker, never by a relative day.
        if (!u.i_2.F(t.closedDate)) {
            String prefix = "";
            if (!u.i_2.F(t.startDate)) {
                // A trip counts as one day when its end fails the u.i_2.F check or equals the
                // start.
                boolean sameDay = u.i_2.F(t.endDate) || Objects.equals(t.endDate, t.startDate);
                prefix = (sameDay
                        ? formatDay(t.startDate)
                        : EventHelper.translate("{0} bis {1}", formatDay(t.startDate), formatDay(t.endDate))) + " \u00b7 ";
            }
            return prefix + EventHelper.translate("\u2713 abgeschlossen");
        }
        if (u.i_2.F(t.startDate)) {
            return EventHelper.translate("ohne Datum");
        }
        String range;
        boolean sameDay = u.i_2.F(t.endDate) || Objects.equals(t.endDate, t.startDate);
        range = sameDay
                ? formatDay(t.startDate)
                : EventHelper.translate("{0} bis {1}", formatDay(t.startDate), formatDay(t.endDate));
        Integer days = daysUntil(t.startDate);
        // A start that cannot be parsed still shows its range, just without the relative part.
        if (days == null) {
            return range;
        }
        String rel;
        if (t.isClosed()) rel = EventHelper.translate("vorbei");
        else if (days > 1) rel = EventHelper.translate("in {0} Tagen", days);
        else if (days == 1) rel = EventHelper.translate("morgen");
        else if (days == 0) rel = EventHelper.translate("heute");
        else rel = EventHelper.translate("unterwegs");
        return range + " \u00b7 " + rel;
    }

    public static Trip parseTrip(JSONObject o) throws JSONException {
        // A trip is rejected, with null, only when its code fails the u.i_2.F check. Every other
        // key has a default.
        String code = o.optString("code");
        if (u.i_2.F(code)) return null;
        LinkedHashSet<String> done = new LinkedHashSet<>();
        JSONArray doneArr = o.optJSONArray("done");
        if (doneArr != null) {
            // The LinkedHashSet drops repeated entries and keeps first-seen order. getString
            // throws on an element that cannot be read as a string.
            for (int i = 0; i < doneArr.length(); i++) done.add(doneArr.getString(i));
        }
        ArrayList<PackItem> items = new ArrayList<>();
        JSONArray itemsArr = o.optJSONArray("items");
        if (itemsArr != null) {
            for (int i = 0; i < itemsArr.length(); i++) {
                JSONObject io = itemsArr.optJSONObject(i);
                if (io == null) continue;
                String t = u.i_2.R(io.optString("text")).toString();
                // Items whose cleaned text is empty are dropped; done defaults to false.
                if (t.length() > 0) items.add(new PackItem(t, io.optBoolean("done", false)));
            }
        }
        // Fehlt die Reise-ID, wird eine neue erzeugt.
        String id = o.optString("id");
        if (u.i_2.F(id)) id = newTripId();
        String city = o.optString("city");
        if (u.i_2.F(city)) city = null;
        String start = o.optString("start", "");
        String end = o.optString("end", "");
        boolean all = o.optBoolean("allApps", false);
        String reminded = o.optString("reminded", "");
        // A missing stamp becomes 0, so any stamped copy of the same trip wins in importTrips.
        long updated = o.optLong("updated", 0L);
        String closed = o.optString("closed", "");
        ArrayList<Stop> stops = new ArrayList<>();
        JSONArray stopsArr = o.optJSONArray("stops");
        if (stopsArr != null) {
            for (int i = 0; i < stopsArr.length(); i++) {
                JSONObject so = stopsArr.optJSONObject(i);
                if (so == null) continue;
                String code2 = so.optString("code");
                // Stops without a usable code are skipped; a blank city becomes null.
                if (u.i_2.F(code2)) continue;
                String scity = so.optString("city");
                if (u.i_2.F(scity)) scity = null;
                stops.add(new Stop(code2, scity,
                        so.optString("start", ""),
                        so.optString("end", "")));
            }
        }
        ArrayList<PlanItem> plan = new ArrayList<>();
        JSONArray planArr = o.optJSONArray("plan");
        if (planArr != null) {
            for (int i = 0; i < planArr.length(); i++) {
                JSONObject po = planArr.optJSONObject(i);
                if (po == null) continue;
                // Unbekannte Arten gelten als "other".
                String kind = po.optString("kind");
                if (!PlanItem.KINDS.contains(kind)) kind = "other";
                String planId = po.optString("id");
                // Plan entries without an id get a fresh one, just as trips do.
                if (u.i_2.F(planId)) planId = newTripId();
                String title = EventHelper.optText(po, "title");
                String num = EventHelper.optText(po, "num");
                String from = EventHelper.optText(po, "from");
                String to = EventHelper.optText(po, "to");
                String planStart = EventHelper.optText(po, "start");
                String planEnd = EventHelper.optText(po, "end");
                String seat = EventHelper.optText(po, "seat");
                String info = EventHelper.optText(po, "info");
                String ref = EventHelper.optText(po, "ref");
                String note = EventHelper.optText(po, "note");
                String rem = EventHelper.optText(po, "rem");
                String cs = u.i_2.Q(EventHelper.optText(po, "cs"), 10);
                PlanItem e = new PlanItem(planId, kind, title, num, from, to, planStart, planEnd,
                        seat, info, ref, note, rem, cs);
                // Einträge ohne Titel, Nummer, Route und Beginn werden verworfen.
                if (u.i_2.F(title) && u.i_2.F(e.number) && u.i_2.F(e.from)
                        && u.i_2.F(e.to) && u.i_2.F(e.start)) continue;
                plan.add(e);
            }
        }
        JSONObject t = o.optJSONObject("teilen");
        // When "teilen" is absent, both lookups pass null to AppUtils.parseEntry.
        ShareInfo tShared = AppUtils.parseEntry(t == null ? null : t.optJSONObject("p"));
        ShareInfo tLink = AppUtils.parseEntry(t == null ? null : t.optJSONObject("l"));
        return new Trip(id, code, city, start, end, done, all, reminded, updated, items, closed, stops, plan, tShared, tLink);
    }

    /** Neue ID: Zeitstempel zur Basis 36 plus Zufallszahl von 1000 bis 9999. */
    public static String newTripId() {
        // The stamp and the random part are joined with no separator. Two ids made in the same
        // millisecond differ only if their random parts differ.
        String stamp = Long.toString(System.currentTimeMillis(), 36);
        r.c_2 range = new r.c_2(1000, 9999, 1);
        p.d_2 random = p.e_2.a;
        int number;
        try {
            number = a.d_2.l(random, range);
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from the draw is rethrown as NoSuchElementException with
            // the same message.
            throw new NoSuchElementException(ex.getMessage());
        }
        return stamp + number;
    }

    /** Tag kurz formatieren; das Jahr nur, wenn es nicht das laufende ist. */
    public static String formatDay(String iso) {
        List<String> p = u.i_2.L(iso, new String[]{"-"}, 0, 6);
        // Input that does not split into exactly three parts is returned unchanged.
        if (p.size() != 3) return iso;
        String thisYear = u.i_2.Q(today(), 4);
        // For any language other than de, the platform's best day-month pattern for the locale is
        // used, with the year pattern only for other years. Any failure falls through to the
        // numeric form below.
        if (!Objects.equals(LocaleSettings.language, "de")) {
            try {
                String skeleton = p.get(0).equals(thisYear) ? "dMMM" : "dMMMyyyy";
                String pattern = android.text.format.DateFormat.getBestDateTimePattern(LocaleSettings.locale, skeleton);
                SimpleDateFormat out = new SimpleDateFormat(pattern, LocaleSettings.locale);
                return out.format(dateFormat().parse(iso));
            } catch (Exception ignored) {
            }
        }
        // Numeric form: day, dot, month, dot, then the year only when it differs from the current
        // one.
        return u.i_2.T(p.get(2), '0') + "." + u.i_2.T(p.get(1), '0') + "."
                + (p.get(0).equals(thisYear) ? "" : p.get(0));
    }

    // Reicht geprüfte Ausnahmen ungeprüft weiter.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception propagates unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
