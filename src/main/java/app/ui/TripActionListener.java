/*
 * Dispatches one click to one of several actions chosen by kind, which is fixed at construction.
 * The three untyped fields context, payload and holder are reinterpreted for each kind by casting.
 * Most actions change shared state first, then redraw. The state lives in the HostActivity, a Trip
 * or an ObjectRef cell. The redraw either calls a stored Function0 or uses
 * TripLayouts.renderScreen. Trip edits are saved through HolidayStore.INSTANCE.save before the
 * redraw. A listener built with field types that do not match its kind fails with
 * ClassCastException only when clicked, not when constructed.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import a.Pair;
import l.Function0;
import m.ObjectRef;

// Click handler for the trip screens; kind selects which action runs.
public final class TripActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Kinds 0 to 9 have their own cases, and any other value runs
     * the default run-save-redraw path.
     */
    public final int kind;
    /**
     * Usually the HostActivity. Kind 3 keeps the tapped String value here, kind 6 a HashMap and
     * kind 9 a HashSet.
     */
    public final Object context;
    /**
     * Per-kind data such as an IconEntry, FilterOption, AlertDialog, Trip, EditText or City. For
     * the default kind it is the Function0 to run.
     */
    public final Object payload;
    /**
     * Per-kind target such as an ObjectRef cell, TaskHolder, Trip, TripItem, key String,
     * LinearLayout or country String.
     */
    public final Object holder;

    /**
     * Always builds a kind 3 listener. holder is the selection cell, context is the value this
     * control stands for, and payload is a cell holding the redraw Function0.
     */
    public TripActionListener(ObjectRef holder, String context, ObjectRef payload) {
        this.kind = 3;
        this.holder = holder;
        this.context = context;
        this.payload = payload;
    }

    /**
     * Differs from the other constructors only in parameter order; each argument lands in the
     * field of the same name.
     */
    public TripActionListener(Object payload, HostActivity context, Object holder, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.context = context;
        this.holder = holder;
    }

    public TripActionListener(Object context, Object payload, Object holder, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
        this.holder = holder;
    }

    public TripActionListener(Object payload, Object holder, HostActivity context, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.holder = holder;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                // Remember the chosen icon as pending; the toast tells when it shows up.
                List choices = AppIcons.choices;
                HostActivity ctx = (HostActivity) context;
                IconEntry icon = (IconEntry) payload;
                // The alias goes into the "app" preferences with apply(), which writes
                // asynchronously, so the dialog and toast do not wait for the write.
                ctx.getSharedPreferences("app", 0).edit()
                        .putString("appIconPending", icon.alias).apply();
                // The cell may still hold null, in which case dismissal is skipped and the rest of
                // the action still runs.
                AlertDialog iconDialog = (AlertDialog) ((ObjectRef) holder).element;
                if (iconDialog != null) iconDialog.dismiss();
                EventUtils.showToast(ctx, EventUtils.translate("Das neue Symbol erscheint, sobald du die App verlässt. Manche Startbildschirme brauchen dafür einen Moment."));
                TripLayouts.renderScreen(ctx, null);
                break;
            case 1:
                // Toggle the filter, then redraw the panel.
                FilterOption filterOption = (FilterOption) payload;
                // selected is the state at the time the panel was drawn, so a tap flips it by
                // removing or adding the value in the activity's selectedFilters.
                if (filterOption.selected) {
                    ((HostActivity) context).selectedFilters.remove(filterOption.value);
                } else {
                    ((HostActivity) context).selectedFilters.add(filterOption.value);
                }
                // The task may be unset. In that case the selection still changes but nothing
                // redraws.
                Function0 filterTask = ((TaskHolder) holder).task;
                if (filterTask != null) filterTask.invoke();
                break;
            case 2:
                // Remember the trip, then let the user pick a booking file to import into it.
                ((AlertDialog) payload).dismiss();
                Trip trip = (Trip) holder;
                // The trip id is stored in two places before the picker opens, because the chosen
                // file only comes back later through the request code 15 result.
                EventUtils.cachedLabel = trip.tripId;
                HostActivity ctx2 = (HostActivity) context;
                ctx2.prefs().edit().putString("booking_trip", trip.tripId).apply();
                // Any type is accepted, while the listed calendar, pass, archive, text and image
                // MIME types are offered as the picker's filters.
                Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "text/calendar", "text/x-vcalendar", "application/vnd.apple.pkpass", "application/vnd-com.apple.pkpass", "application/octet-stream", "application/zip", "text/plain", "image/*" });
                try {
                    ctx2.startActivityForResult(openIntent, 15);
                } catch (Exception ex) {
                    // A failed launch only shows a toast. The stored trip id and preference stay
                    // set.
                    EventUtils.showToast(ctx2, EventUtils.translate("Die Datei konnte nicht gelesen werden."));
                }
                break;
            case 3:
                // Tapping the selected value again clears the selection.
                ObjectRef selection = (ObjectRef) holder;
                String value = (String) context;
                // Example: with element "A", tapping "A" sets "" and tapping "B" sets "B". The
                // empty string means nothing is selected.
                selection.element = !Objects.equals(selection.element, value) ? value : "";
                // Read from the cell at click time, so the redraw function used is whatever was
                // stored last, not what existed when the listener was built.
                Object draw = ((ObjectRef) payload).element;
                ((Function0) draw).invoke();
                break;
            case 4:
                // Explains why the app is missing in this Play Store region and offers other sources.
                HostActivity ctx3 = (HostActivity) context;
                String[] lines = new String[6];
                Object[] objArr = new Object[2];
                AppEntry entry = (AppEntry) payload;
                String rawCountry = (String) holder;
                CaseLocale caseLocale = CaseLocale.INSTANCE;
                // titleCase receives the raw country for both arguments. The result feeds the
                // message text, while the title is built from rawCountry.
                String country = CaseLocale.titleCase(rawCountry, rawCountry);
                objArr[0] = entry.name;
                objArr[1] = country;
                // {0} and {1} are filled from objArr, with the app name first and the title-cased
                // country second.
                lines[0] = EventUtils.translate("{0} gibt es bei Google Play nur für Konten aus bestimmten Ländern, zum Beispiel {1}. Mit deinem Konto zeigt der Play Store dann „In deinem Land nicht verfügbar“.", objArr);
                lines[1] = EventUtils.translate("Andere Wege:");
                lines[2] = "• APKMirror: " + EventUtils.translate("bietet nur kostenlose Apps an und prüft, dass jede Datei mit dem Schlüssel des echten Entwicklers signiert ist.");
                lines[3] = "• Aurora Store: " + EventUtils.translate("freie App (Open Source), die die Originaldatei direkt von Google Play lädt. Ob eine fremde Region klappt, hängt vom Konto ab.");
                lines[4] = "• " + EventUtils.translate("Ein Google-Konto aus {0}: Das Land deines Play-Kontos lässt sich nur einmal im Jahr ändern, und meist nur mit einer Zahlungsart aus dem neuen Land.", country);
                lines[5] = EventUtils.translate("Manche Apps verlangen trotzdem eine örtliche Telefonnummer, Bankkarte oder Adresse.");
                // The six paragraphs are joined with blank lines. The positive button uses
                // StoreLinkClickListener kind 0 and the neutral button kind 1, whose label changes
                // when com.aurora.store is installed.
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx3).setTitle(EventUtils.googleAccountMessage(ctx3, rawCountry)).setMessage(b.i_2.J(b.j_2.w(lines), "\n\n", null, null, null, 62)).setPositiveButton("APKMirror", new StoreLinkClickListener(ctx3, entry, 0)).setNeutralButton(TripLayouts.isPackageInstalled(ctx3, "com.aurora.store") ? EventUtils.translate("In Aurora Store öffnen") : "Aurora Store", new StoreLinkClickListener(ctx3, entry, 1));
                m.d_2.f("Schließen", new Object[0], builder, null);
                break;
            case 5:
                EditText autoFocus = (EditText) payload;
                // Focus is deferred 250 ms by posting on the field itself, so DelayedFocusRunnable
                // kind 1 runs on the UI thread after this click returns.
                autoFocus.postDelayed(new DelayedFocusRunnable((LinearLayout) holder, autoFocus, (HostActivity) context, 1), 250L);
                break;
            case 6:
                HashMap collector = (HashMap) context;
                String type = (String) payload;
                // Clears this type's stored value by putting an empty string, then setDateTimeText
                // refreshes the display from both maps.
                collector.put(type, "");
                TripLayouts.setDateTimeText(collector, (HashMap) holder, type);
                break;
            case 7:
                // Detail sheet for a trip item: its fields, then the actions that fit its kind.
                List<String> detailLines = new ArrayList<>();
                TripItem item = (TripItem) holder;
                String bookingMode = TripLayouts.describeBooking(item);
                // The date line is added only when u.i_2.G is false for the date. The booking
                // description is appended after a middle dot under the same test.
                if (!u.i_2.G(item.date())) {
                    detailLines.add(TripLayouts.formatDateWithWeekday(item.date()) + (u.i_2.G(bookingMode) ? "" : " · " + bookingMode));
                }
                // Each pair is a field name and its label. start and end are skipped, so they
                // never appear as separate lines.
                for (Pair pair : (List<Pair>) TripLayouts.getFieldsForType(item.kind)) {
                    String fieldName = (String) pair.first;
                    String key = (String) pair.second;
                    if (!Objects.equals(fieldName, "start") && !Objects.equals(fieldName, "end")) {
                        String fieldValue = TripLayouts.getTripField(item, fieldName);
                        if (!u.i_2.G(fieldValue)) {
                            // Example: the pair ("seat", "Seat") with the value "12A" adds the
                            // line "Seat: 12A".
                            detailLines.add(key + ": " + fieldValue);
                        }
                    }
                }
                List<Pair> actions = new ArrayList<>();
                // Non-null only for flights, holding what normalizeFlightNumber returns. It gates
                // the tracking links and the note below.
                String flightNumber = Objects.equals(item.kind, "flight") ? TripLayouts.normalizeFlightNumber(item.number) : null;
                boolean isFlight = Objects.equals(item.kind, "flight");
                HostActivity ctx4 = (HostActivity) context;
                // Live tracking needs either a normalised flight number or a carrier for which
                // u.i_2.G is false.
                if (isFlight && (flightNumber != null || !u.i_2.G(item.carrier))) {
                    actions.add(new Pair(EventUtils.translate("🛰️ Live verfolgen und Verspätung"), new FlightDetailsTask(ctx4, item, 0)));
                }
                boolean isTrain = Objects.equals(item.kind, "train");
                Trip ownerTrip = (Trip) payload;
                // Trains qualify if the number contains any digit. Otherwise they qualify only if
                // u.i_2.G is false for carrier, from and to together.
                if (isTrain && (Pattern.compile("\\d").matcher(item.number).find() || (!u.i_2.G(item.carrier) && !u.i_2.G(item.from) && !u.i_2.G(item.to)))) {
                    actions.add(new Pair(EventUtils.translate("🚆 Live: Verspätung und Gleis"), new FlightSearchTask(ctx4, item, ownerTrip)));
                }
                if (flightNumber != null) {
                    actions.add(new Pair(EventUtils.translate("📡 FlightAware"), new OpenUrlListener(ctx4, flightNumber, 10)));
                    actions.add(new Pair(EventUtils.translate("📡 Flightradar24"), new OpenUrlListener(ctx4, flightNumber, 11)));
                }
                // Starts empty, so kinds outside the switch, such as flight or train, get no map
                // action.
                String place = "";
                // Only these kinds have a place to show on the map.
                switch (item.kind) {
                    case "activity":
                        place = item.from;
                        break;
                    case "car":
                        place = item.from;
                        break;
                    case "hotel":
                        place = item.from;
                        break;
                    case "other":
                        place = item.from;
                        break;
                }
                if (!u.i_2.G(place)) {
                    actions.add(new Pair(EventUtils.translate("🗺️ Auf der Karte"), new OpenUrlListener(ctx4, place, 12)));
                }
                if (!u.i_2.G(item.reference)) {
                    actions.add(new Pair(EventUtils.translate("📋 Buchungscode kopieren"), new FlightDetailsTask(ctx4, item, 1)));
                }
                // Edit and delete are always added last, for every kind.
                actions.add(new Pair(EventUtils.translate("✏️ Bearbeiten"), new FlightSearchTask(ctx4, ownerTrip, item, 1)));
                actions.add(new Pair(EventUtils.translate("🗑️ Löschen"), new FlightSearchTask(ctx4, ownerTrip, item, 2)));
                LinearLayout details = TripLayouts.createColumn(ctx4);
                // Padding in dp converted to pixels: 22 left and right, 6 top, 4 bottom.
                details.setPadding(TripLayouts.dpToPx(ctx4, 22), TripLayouts.dpToPx(ctx4, 6), TripLayouts.dpToPx(ctx4, 22), TripLayouts.dpToPx(ctx4, 4));
                if (!detailLines.isEmpty()) {
                    // All collected lines are joined with newlines into one selectable text view
                    // with 1.25 line spacing.
                    TextView summary = TripLayouts.createTextView(ctx4, b.i_2.J(detailLines, "\n", null, null, null, 62), 14.0f, ctx4.theme().titleColor, false);
                    summary.setTextIsSelectable(true);
                    summary.setLineSpacing(0.0f, 1.25f);
                    details.addView(summary);
                }
                if (flightNumber != null) {
                    TextView note = TripLayouts.createTextView(ctx4, EventUtils.translate("Live verfolgen nutzt die freien Positionsdaten von adsb.lol, die Verspätung rechnet die App selbst. Freigeschaltete Konten bekommen die Daten von Flightradar24. FlightAware und Flightradar24 öffnen im Browser. Die Zeiten hier sind deine eigenen Angaben."), 12.0f, ctx4.theme().bodyColor, false);
                    details.addView(note, TripLayouts.makeLayoutParams(ctx4, 0, 0, 0, 8, 0, 0, 55));
                }
                // The cell is created before the links so every ClickListener shares it. It is
                // only filled when show() returns at the end.
                ObjectRef dialog = new ObjectRef();
                Iterator<Pair> itActions = actions.iterator();
                while (itActions.hasNext()) {
                    Pair action = itActions.next();
                    String label = (String) action.first;
                    Function0 task = (Function0) action.second;
                    TextView actionLink = TripLayouts.createTextView(ctx4, label, 15.0f, ctx4.theme().accentColor, true);
                    actionLink.setPadding(0, TripLayouts.dpToPx(ctx4, 12), 0, TripLayouts.dpToPx(ctx4, 4));
                    // Each link receives the shared dialog cell along with its task.
                    actionLink.setOnClickListener(new ClickListener(dialog, task));
                    details.addView(actionLink);
                }
                ScrollView scroll = new ScrollView(ctx4);
                scroll.addView(details);
                // show() returns the dialog, which fills the cell already captured by the action
                // links.
                dialog.element = new AlertDialog.Builder(ctx4).setTitle(TripLayouts.kindIcon(item.kind) + "  " + TripLayouts.buildSubtitle(item)).setView(scroll).setNegativeButton(EventUtils.translate("Schließen"), null).show();
                break;
            case 8:
                Trip tripEntry = (Trip) payload;
                String doneKey = (String) holder;
                // Toggles doneKey in the trip's done collection, then saves the trip and redraws
                // the whole screen.
                if (tripEntry.done.contains(doneKey)) {
                    tripEntry.done.remove(doneKey);
                } else {
                    tripEntry.done.add(doneKey);
                }
                HolidayStore.INSTANCE.save((HostActivity) context, tripEntry);
                TripLayouts.renderScreen((HostActivity) context, null);
                break;
            case 9:
                City city = (City) payload;
                HashSet hashSet = (HashSet) context;
                String code = city.code;
                // remove returns false when the code was absent, so one call toggles: present
                // codes are removed and absent ones added.
                if (!hashSet.remove(code)) {
                    hashSet.add(code);
                }
                ((Function0) ((ObjectRef) holder).element).invoke();
                break;
            default:
                // Run the change, then save the trip and redraw.
                ((Function0) payload).invoke();
                // Saving happens after the change runs, so the stored trip includes it. payload
                // must be a Function0 and holder the Trip it changes.
                HolidayStore.INSTANCE.save((HostActivity) context, (Trip) holder);
                TripLayouts.renderScreen((HostActivity) context, null);
                break;
        }
    }
}
