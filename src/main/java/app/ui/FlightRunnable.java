/*
 * Runs one of several jobs chosen by mode, reading its inputs from six untyped fields whose roles
 * change with the mode. Mode 3 fetches the same flight number from about twelve hours ago and
 * resolves both airports, then posts a mode-4 instance to the activity handler, which writes the
 * result and a tappable "take over times" link into a TextView. Mode 0 posts JSON and hands the
 * response to a TripJob, and mode 1 shows yesterday's flight next to the planned times. Mode 2
 * builds country JSON for a dialog's WebView, mode 5 saves an app registration, and any other mode
 * shows weather.
 */
package app.ui;

import android.app.Dialog;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FlightRunnable implements Runnable {
   /**
    * Selects the branch in run(); the typed constructors set 1, 2, 4 and 6, while the generic
    * constructor takes the value from its caller.
    */
   public final int mode;
   /**
    * The six Object fields mean different things per mode; context is the activity in modes 0, 2,
    * 3 and 5 but the fetched response in modes 1 and 4, so every cast in run() must match the
    * constructor that built the instance.
    */
   public final Object context;
   public final Object primary;
   public final Object query;
   public final Object secondary;
   public final Object view;
   public final Object callback;

   /**
    * Builds the mode-4 step posted by mode 3: response in context, target TextView in primary,
    * flight number in query, departure point in secondary, arrival point in view, submitter in
    * callback.
    */
   public FlightRunnable(a.b_2 context, TextView primary, String query, GeoPoint secondary, GeoPoint view, TextSubmitter callback) {
      mode = 4;
      this.context = context;
      this.primary = primary;
      this.query = query;
      this.secondary = secondary;
      this.view = view;
      this.callback = callback;
   }

   /**
    * Builds mode 6, which the default branch handles by passing these objects on to
    * TripLayouts.showWeather.
    */
   public FlightRunnable(LinearLayout primary, TextView view, String query, JSONObject secondary, WeatherData callback, HostActivity context) {
      mode = 6;
      this.secondary = secondary;
      this.primary = primary;
      this.context = context;
      this.view = view;
      this.query = query;
      this.callback = callback;
   }

   /**
    * Builds mode 1: response in context, planned TripItem in primary, output TextView in
    * secondary, arrival point in query and departure point in callback.
    */
   public FlightRunnable(m.j_2 view, a.b_2 context, GeoPoint query, TripItem primary, TextView secondary, GeoPoint callback) {
      mode = 1;
      this.view = view;
      this.context = context;
      this.query = query;
      this.primary = primary;
      this.secondary = secondary;
      this.callback = callback;
   }

   /**
    * Builds mode 2; query receives the built country JSON, and view and callback are the Dialog
    * and WebView handed to the posted TaskRunnable.
    */
   public FlightRunnable(m.n_2 query, HostActivity context, Country primary, Region secondary, Dialog view, WebView callback) {
      mode = 2;
      this.query = query;
      this.context = context;
      this.primary = primary;
      this.secondary = secondary;
      this.view = view;
      this.callback = callback;
   }

   /**
    * Generic form for the remaining modes; the objects must match the casts of the chosen branch,
    * or run() throws ClassCastException.
    */
   public FlightRunnable(HostActivity activity, Object query, Object primary, Object secondary, Object view, Object callback, int mode) {
      this.mode = mode;
      this.context = activity;
      this.query = query;
      this.primary = primary;
      this.secondary = secondary;
      this.view = view;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            HostActivity activity = (HostActivity) this.context;
            String path = (String) this.query;
            String value = (String) this.primary;
            JSONObject body = (JSONObject) this.secondary;
            a.b_2 response;
            try {
               ApiClient client = ApiClient.INSTANCE;
               response = ApiClient.postJson(activity, path, value, body);
            } catch (Exception e) {
               // Any failure of the post becomes a response with code 0 and an empty JSON body, so
               // the TripJob posted below always gets a non-null response and never sees the
               // exception.
               Integer code = 0;
               JSONObject empty = new JSONObject();
               response = new a.b_2(code, empty);
            }
            Handler handler = activity.handler;
            l.p_2 resultCallback = (l.p_2) this.callback;
            m.j_2 active = (m.j_2) this.view;
            handler.post(new TripJob(active, resultCallback, response, 1));
            return;
         }
         case 1:
            // Nothing happens when view.a is false, the response is null or its status is not 200;
            // the TextView then keeps its old text and visibility.
            if (((m.j_2) this.view).a) {
               a.b_2 response = (a.b_2) this.context;
               if (response != null && ((Number) response.a).intValue() == 200) {
                  // Only the first element of "fluege" is used; a missing array or a non-object
                  // first element leads to the "no flight found" line.
                  JSONArray flights = ((JSONObject) response.b).optJSONArray("fluege");
                  JSONObject flight;
                  if (flights != null) {
                     flight = flights.optJSONObject(0);
                  } else {
                     flight = null;
                  }

                  ArrayList parts = b.j_2.v(new String[]{EventUtils.translate("Gestern, gleiche Flugnummer:")});
                  if (flight == null) {
                     parts.add(EventUtils.translate("kein Flug bei Flightradar24 gefunden."));
                  } else {
                     // Start and landing are epoch milliseconds shown as HH:mm; the start uses the
                     // departure point from callback, the landing the arrival point from query,
                     // and each falls back to the device zone when the point or its name is null
                     // or u.i_2.G returns true for the name.
                     Long start = EventUtils.optLongOrNull(flight, "start");
                     if (start != null) {
                        long startMs = start.longValue();
                        GeoPoint from = (GeoPoint) this.callback;
                        String fromZone;
                        if (from != null) {
                           fromZone = from.name;
                        } else {
                           fromZone = null;
                        }

                        // Locale.ROOT keeps the digits the same whatever the device language.
                        Locale locale = Locale.ROOT;
                        DateFormat format = new SimpleDateFormat("HH:mm", locale);
                        format.setTimeZone(fromZone != null && !u.i_2.G(fromZone) ? TimeZone.getTimeZone(fromZone)
                              : TimeZone.getDefault());
                        Object[] args = new Object[1];
                        args[0] = format.format(new Date(startMs));
                        parts.add(EventUtils.translate("Start {0} Uhr", args));
                     }

                     Long landing = EventUtils.optLongOrNull(flight, "landung");
                     if (landing != null) {
                        long landingMs = landing;
                        GeoPoint to = (GeoPoint) this.query;
                        String toZone;
                        if (to != null) {
                           toZone = to.name;
                        } else {
                           toZone = null;
                        }

                        Locale locale = Locale.ROOT;
                        DateFormat format = new SimpleDateFormat("HH:mm", locale);
                        format.setTimeZone(toZone != null && !u.i_2.G(toZone) ? TimeZone.getTimeZone(toZone)
                              : TimeZone.getDefault());
                        Object[] args = new Object[1];
                        args[0] = format.format(new Date(landingMs));
                        parts.add(EventUtils.translate("Landung {0} Uhr", args));
                     } else if (!flight.optBoolean("ende")) {
                        parts.add(EventUtils.translate("noch unterwegs"));
                     }
                  }

                  TripItem planned = (TripItem) this.primary;
                  String arrival;
                  // The planned times are read as text with HH:mm at indices 11 to 15, as in
                  // yyyy-MM-ddTHH:mm; an end string shorter than 16 characters gives an empty
                  // arrival, which fails the pattern below.
                  if (planned.end.length() >= 16) {
                     arrival = planned.end.substring(11, 16);
                  } else {
                     arrival = "";
                  }

                  // If the arrival slice is not exactly two digits, colon, two digits, the plan
                  // sentence names only the departure time.
                  Pattern pattern = Pattern.compile("\\d\\d:\\d\\d");
                  String plan;
                  if (pattern.matcher(arrival).matches()) {
                     Object[] args = new Object[2];
                     args[0] = planned.start.length() >= 16 ? planned.start.substring(11, 16) : "";
                     args[1] = arrival;
                     plan = EventUtils.translate("Dein Plan: Abflug {0} Uhr, Ankunft {1} Uhr (Ortszeit).", args);
                  } else {
                     Object[] args = new Object[1];
                     args[0] = planned.start.length() >= 16 ? planned.start.substring(11, 16) : "";
                     plan = EventUtils.translate("Dein Plan: Abflug {0} Uhr (Ortszeit).", args);
                  }

                  // The flight parts and the plan sentence are combined into the TextView, which
                  // is then made visible (0 is View.VISIBLE).
                  String text = m.d_2.d(b.i_2.J(parts, " ", null, null, null, 62), "\n", plan);
                  TextView target = (TextView) this.secondary;
                  target.setText(text);
                  target.setVisibility(0);
               }
            }

            return;
         case 2: {
            HostActivity activity = (HostActivity) this.context;
            Country country = (Country) this.primary;
            Region region = (Region) this.secondary;
            // Starts as "{}" so a failing build still hands over valid JSON; the value is stored
            // in query before TaskRunnable is posted, so it is already set when that task runs.
            String json = "{}";
            try {
               json = EventUtils.buildCountryJson(activity, country, region);
            } catch (Exception e) {
            }

            ((m.n_2) this.query).b = json;
            Handler handler = activity.handler;
            Dialog dialog = (Dialog) this.view;
            WebView webView = (WebView) this.callback;
            handler.post(new TaskRunnable(dialog, webView, 6));
            return;
         }
         case 3: {
            HostActivity activity = (HostActivity) this.context;
            String flightNumber = (String) this.query;
            a.b_2 response;
            // The flight number is URL-encoded, and "um" is the current time minus 43,200,000 ms;
            // any failure, encoding or network, leaves response null, which mode 4 reports as a
            // load failure.
            try {
               ApiClient client = ApiClient.INSTANCE;
               // flights of the same number from about twelve hours ago
               String path = "gestern?nr=" + URLEncoder.encode(flightNumber, "UTF-8") + "&um="
                     + (System.currentTimeMillis() - 43200000L);
               response = ApiClient.request(activity, "GET", path, null);
            } catch (Exception e) {
               response = null;
            }

            // Both airport codes are resolved before posting, so mode 4 receives GeoPoints; either
            // may be null, and mode 4 then asks for From and To.
            AirportNames names = AirportNames.INSTANCE;
            GeoPoint from = names.lookup(activity, (String) this.primary);
            GeoPoint to = names.lookup(activity, (String) this.secondary);
            Handler handler = activity.handler;
            TextView target = (TextView) this.view;
            TextSubmitter submitter = (TextSubmitter) this.callback;
            // Passes the response, target and points to a mode-4 instance on the activity handler,
            // where the TextView is updated.
            handler.post(new FlightRunnable(response, target, flightNumber, from, to, submitter));
            return;
         }
         case 4: {
            TextView target = (TextView) this.primary;
            a.b_2 response = (a.b_2) this.context;
            // A null response or a status other than 200 skips everything below and shows the
            // "could not be loaded" message at the end.
            if (response != null && ((Number) response.a).intValue() == 200) {
               JSONArray flights = ((JSONObject) response.b).optJSONArray("fluege");
               // The index count is the length of "fluege", or 0 when the key is absent, in which
               // case nothing is collected and the "no flight" message follows.
               r.a_2 range = a.d_2.u(0, flights != null ? flights.length() : 0);
               ArrayList<JSONObject> found = new ArrayList<>();
               Iterator indices = range.iterator();
               while (((r.b_2) indices).c) {
                  int index = ((r.b_2) indices).a();
                  JSONObject candidate;
                  if (flights != null) {
                     candidate = flights.optJSONObject(index);
                  } else {
                     candidate = null;
                  }

                  if (candidate != null) {
                     found.add(candidate);
                  }
               }

               // The first collected flight with a "start" value wins; this guarantees start is
               // non-null when it is unboxed below.
               JSONObject flight = null;
               for (JSONObject candidate : found) {
                  if (ItineraryUtils.optLongOrNull(candidate, "start") != null) {
                     flight = candidate;
                     break;
                  }
               }

               if (flight == null) {
                  target.setText(EventUtils.translate("Flightradar24 kennt in den letzten 24 Stunden keinen Flug {0}.",
                        (String) this.query));
                  return;
               }

               // Times are only offered when both the departure point (secondary) and the arrival
               // point (view) are known.
               GeoPoint from = (GeoPoint) this.secondary;
               if (from != null) {
                  GeoPoint to = (GeoPoint) this.view;
                  if (to != null) {
                     Long start = ItineraryUtils.optLongOrNull(flight, "start");
                     long startMs = start;
                     Long landing = ItineraryUtils.optLongOrNull(flight, "landung");
                     String fromZone = from.name;
                     String startTxt = EventUtils.formatTime(startMs, fromZone);
                     String toZone = to.name;
                     String noSuffix = "";
                     String endTxt;
                     // Without a landing, endTxt stays empty and dayOffset is 0.
                     if (landing != null) {
                        endTxt = EventUtils.formatTime(landing.longValue(), toZone);
                     } else {
                        endTxt = "";
                     }

                     // calendar days between departure and arrival, rounded
                     int dayOffset;
                     // Both local dates become calendar timestamps, and the difference is shifted
                     // by half a day before dividing by 86,400,000: a landing on the next local
                     // day gives (86,400,000 + 43,200,000) / 86,400,000 = 1, and a 23-hour
                     // difference across a clock change still gives 1.
                     if (landing != null) {
                        HolidayStore store = HolidayStore.INSTANCE;
                        dayOffset = (int) ((HolidayStore.toCalendar(ItineraryUtils.formatDate(landing, toZone)).getTimeInMillis()
                              - HolidayStore.toCalendar(ItineraryUtils.formatDate(startMs, fromZone)).getTimeInMillis() + 43200000L) / 86400000L);
                     } else {
                        dayOffset = 0;
                     }

                     HolidayStore store = HolidayStore.INSTANCE;
                     // A positive dayOffset appends " (+N)" to the landing time, for example "
                     // (+1)" for arrival the following day; two spaces are appended so the link
                     // stands apart from the sentence.
                     target.setText(EventUtils.translate("Zuletzt bei Flightradar24 am {0}: Start {1}, Landung {2} (Ortszeit). Das sind echte Start- und Landezeiten, die Abflugzeit am Gate liegt meist 10 bis 20 Minuten früher.",
                           HolidayStore.formatDate(ItineraryUtils.formatDate(startMs, fromZone)), startTxt,
                           u.i_2.G(endTxt) ? "?" : m.d_2.c(endTxt, dayOffset > 0 ? " (+" + dayOffset + ")" : noSuffix)).concat("  "));
                     String label = EventUtils.translate("Zeiten übernehmen");
                     // One span covers the whole label and carries the submitter, both time
                     // strings and the day offset to TimesSpan; LinkMovementMethod is needed for
                     // the TextView to deliver taps to the span.
                     SpannableString link = new SpannableString(label);
                     TextSubmitter submitter = (TextSubmitter) this.callback;
                     link.setSpan(new TimesSpan(submitter, startTxt, endTxt, dayOffset, target, label), 0, label.length(), 0);
                     target.append(link);
                     target.setMovementMethod(LinkMovementMethod.getInstance());
                     return;
                  }
               }

               // Reached when a flight was found but the departure or arrival point is null.
               target.setText(EventUtils.translate("Für die Zeiten bitte zuerst Von und Nach eintragen (oder 🔎 Strecke suchen)."));
               return;
            }

            target.setText(EventUtils.translate("Die Zeiten konnten gerade nicht geladen werden."));
            return;
         }
         case 5: {
            HostActivity activity = (HostActivity) this.context;
            AppEntry entry = (AppEntry) this.query;
            CompoundButton toggle = (Switch) this.primary;
            EditText accountField = (EditText) this.secondary;
            EditText notesField = (EditText) this.view;
            TextView status = (TextView) this.callback;
            AppDataStore store = AppDataStore.INSTANCE;
            boolean checked = toggle.isChecked();
            String account = accountField.getText().toString();
            String notes = notesField.getText().toString();
            // The store's map change and save() run under its lock, so other code locking the same
            // store never sees one without the other.
            synchronized (store) {
               String key = AppDataStore.keyFor(entry);
               String name = entry.name;
               String packageName = entry.packageName;
               String trimmedAccount = u.i_2.S(account).toString();
               String trimmedNotes = u.i_2.S(notes).toString();
               long now = System.currentTimeMillis();
               Registration registration = new Registration(name, packageName, checked, trimmedAccount, trimmedNotes, now);
               // With the toggle off and u.i_2.G true for both texts, the key is removed instead
               // of stored; otherwise the new Registration, stamped with the current time,
               // replaces any earlier one under the same key.
               if (!checked && u.i_2.G(trimmedAccount) && u.i_2.G(trimmedNotes)) {
                  AppDataStore.entries.remove(key);
               } else {
                  AppDataStore.entries.put(key, registration);
               }

               store.save(activity);
            }

            // After saving, the hint flag is set, the status shows the saved mark in the palette's
            // accent colour, and pendingDialog is cleared.
            activity.prefs().edit().putBoolean("hintSeen", true).apply();
            status.setText(EventUtils.translate("✓ Gespeichert"));
            status.setTextColor(activity.palette().accent);
            activity.pendingDialog = null;
            return;
         }
         // Mode 6 and any unknown mode; exceptions from showWeather are swallowed, so they never
         // escape run().
         default: {
            JSONObject data = (JSONObject) this.secondary;
            LinearLayout container = (LinearLayout) this.primary;
            HostActivity activity = (HostActivity) this.context;
            TextView label = (TextView) this.view;
            String place = (String) this.query;
            WeatherData weather = (WeatherData) this.callback;

            try {
               TripLayouts.showWeather(container, label, place, data, weather, activity);
            } catch (Exception e) {
            }

            return;
         }
      }
   }
}
