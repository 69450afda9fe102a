/*
 * Builds a trip's checklist and shows it both as Android views and as a standalone HTML page,
 * along with the small dialog and card used around that export. buildChecklist derives automatic
 * checks from a Country: roaming, plug adapter, voltage, currency, driving side and emergency
 * numbers. addChecklistViews and buildExportHtml both use that list together with the trip's own
 * pack items. Ticks for automatic checks are kept in trip.doneItems under keys made by checkKey,
 * while pack items carry their own done flag. buildExportHtml finds the country and city in the
 * activity's data by the trip's code and city name, then assembles every section into one
 * StringBuilder.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Every member is static and the class is abstract, so each method takes the MainActivity it works
 * on as an argument.
 */
public abstract class TripExport {
    public static String pendingExport;

    /**
     * Codes for which the roaming check says EU roaming applies; besides EU members it lists IS,
     * LI and NO, and any other code except DE gets the no-roaming warning instead.
     */
    public static final Set euCountryCodes = a.d_2.q(new String[]{"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE",
            "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI",
            "NO"});

    /**
     * Default pack entries; addChecklistViews passes each through EventHelper.formatText and
     * offers those not yet on the trip as suggestions.
     */
    public static final List packingItems = b.j_2.v(new String[]{"Reisepass oder Ausweis", "Krankenversicherungskarte",
            "Ladekabel und Powerbank", "Kopie wichtiger Dokumente"});

    /**
     * Builds a dialog with a one-line input that is prefilled with value, with the cursor after
     * its last character; OK hands the EditText and onResult to a ChoiceClickListener, and the
     * cancel label goes to m.d_2.f together with the builder.
     */
    public static final void showEditDialog(MainActivity mainActivity, String title, String value, l.l_2 onResult) {
        m.g_2.e(mainActivity, "<this>");
        m.g_2.e(value, "value");
        EditText editText = new EditText(mainActivity);
        editText.setText(value);
        editText.setSelection(value.length());
        editText.setSingleLine(true);
        LinearLayout linearLayout = new LinearLayout(mainActivity);
        linearLayout.setPadding(AppUtils.dpToPx(mainActivity, 20), AppUtils.dpToPx(mainActivity, 8), AppUtils.dpToPx(mainActivity, 20), 0);
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field spans the padded
        // layout's width.
        linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(title).setView(linearLayout)
                .setPositiveButton("OK", new ChoiceClickListener(editText, onResult, 6));
        m.d_2.f("Abbrechen", new Object[0], builder, null);
    }

    /**
     * Returns the automatic checks for one country, always in the order roaming, adapter, volt,
     * money, drive, sos. Each entry is added only when its condition holds, so the list is empty
     * for DE when info is null.
     */
    public static final ArrayList buildChecklist(Country country) {
        ArrayList checks = new ArrayList<>();
        String code = country.code;
        // Germany gets no roaming row at all; for any other code, membership in euCountryCodes
        // picks one of the two texts.
        if (!m.g_2.a(code, "DE")) {
            checks.add(euCountryCodes.contains(code) ? new AutoCheck("roaming", "📶", EventHelper.formatText("EU-Roaming gilt: Handy wie zu Hause nutzen")) : new AutoCheck("roaming", "📶", EventHelper.formatText("Kein EU-Roaming: Kosten beim Mobilfunkanbieter prüfen oder eSIM besorgen")));
        }
        CountryInfo countryInfo = country.info;
        if (countryInfo != null) {
            List plugs = countryInfo.plugs;
            if (!plugs.isEmpty()) {
                ArrayList plugTypes = new ArrayList<>(b.k.z(plugs, 10));
                Iterator plugIterator = plugs.iterator();
                while (plugIterator.hasNext()) {
                    // Uppercasing with Locale.ROOT makes a stored "f" match "F" below, whatever
                    // the device locale.
                    String upperCase = ((String) plugIterator.next()).toUpperCase(Locale.ROOT);
                    m.g_2.d(upperCase, "toUpperCase(...)");
                    plugTypes.add(upperCase);
                }
                // Three-way choice: C or F gives the "German plugs mostly fit" text, otherwise E
                // gives the Schuko text, otherwise the adapter reminder naming the types. Plugs
                // ["g"] become ["G"], which has no C, F or E, so the adapter text is used. For
                // ["E","F"] the F matches first and the E text is never reached.
                String adapterText = (!plugTypes.isEmpty() && (plugTypes.contains("C") || plugTypes.contains("F"))) ? EventHelper.formatText("Steckdose Typ {0}: deutsche Stecker passen meist", b.i_2.I(plugTypes, ", ", null, null, null, 62)) : plugTypes.contains("E") ? EventHelper.formatText("Steckdose Typ E: Schuko-Stecker mit Loch passen meist, sonst Adapter") : EventHelper.formatText("Reiseadapter einpacken (Typ {0})", b.i_2.I(plugTypes, ", ", null, null, null, 62));
                checks.add(new AutoCheck("adapter", "🔌", adapterText));
            }
            List voltages = countryInfo.voltage;
            if (!voltages.isEmpty()) {
                // no warning as soon as one voltage lies within 220 to 240 V
                boolean europeanVoltage = false;
                Iterator voltageIterator = voltages.iterator();
                while (voltageIterator.hasNext()) {
                    int volt = ((Number) voltageIterator.next()).intValue();
                    // The range covers 220 through 240 inclusive. Voltages [110, 230] set the flag
                    // and add nothing, while [120] or [100, 127] leave it false and add the
                    // power-supply row listing every value.
                    if (220 <= volt && volt < 241) {
                        europeanVoltage = true;
                        break;
                    }
                }
                if (!europeanVoltage) {
                    checks.add(new AutoCheck("volt", "⚡", EventHelper.formatText("{0} V: Netzteile auf 100 bis 240 V prüfen", b.i_2.I(voltages, "/", null, null, null, 62))));
                }
            }
            // A currency is kept only when its a field differs from "EUR". A euro-only country
            // therefore adds no money row, while a country listing EUR and another currency still
            // names the other one.
            ArrayList foreignCurrencies = new ArrayList<>();
            Iterator currencyIterator = countryInfo.currencies.iterator();
            while (currencyIterator.hasNext()) {
                Object currency = currencyIterator.next();
                if (!m.g_2.a(((a.b_2) currency).a, "EUR")) {
                    foreignCurrencies.add(currency);
                }
            }
            if (!foreignCurrencies.isEmpty()) {
                checks.add(new AutoCheck("money", "💶", EventHelper.formatText("Andere Währung: {0}. Karte ohne Auslandsgebühr mitnehmen", b.i_2.I(foreignCurrencies, ", ", null, null, new FieldMapper(15), 30))));
            }
            // Only the exact string "links" adds the left-hand traffic row; "rechts" or any other
            // value adds nothing.
            if (countryInfo.drivingSide.equals("links")) {
                checks.add(new AutoCheck("drive", "🚗", EventHelper.formatText("Linksverkehr beachten")));
            }
            Collection emergencyNumbers = countryInfo.emergencyNumbers;
            if (!emergencyNumbers.isEmpty()) {
                checks.add(new AutoCheck("sos", "🚨", EventHelper.formatText("Notruf merken: {0}", b.i_2.I(emergencyNumbers, ", ", null, null, null, 62))));
            }
        }
        return checks;
    }

    /**
     * Builds the doneItems key for an automatic check. In the trip's own country the key is "chk:"
     * plus id, such as "chk:sos". For another country the code is inserted, so trip IT with
     * country FR and id sos gives "chk:FR:sos", which keeps ticks for different countries on one
     * trip apart.
     */
    public static final String checkKey(Trip trip, Country country, String id) {
        String tripCode = trip.tripCode;
        String code = country.code;
        return m.g_2.a(code, tripCode) ? "chk:".concat(id) : "chk:" + code + ":" + id;
    }

    /**
     * TextUtils.htmlEncode replaces <, >, &, double quotes and apostrophes with entities, so the
     * result fits both element bodies and quoted attribute values such as href.
     */
    public static final String escapeHtml(String text) {
        String encoded = TextUtils.htmlEncode(text);
        m.g_2.d(encoded, "htmlEncode(...)");
        return encoded;
    }

    /**
     * Returns the whole page as one string, or an empty string when no country in the activity's
     * data has the trip's code. Sections follow in a fixed order: header, route (only with a plan
     * or stops), country facts (only when info exists), checklist (only with automatic checks or
     * own items), apps, online link and footer.
     */
    public static final String buildExportHtml(MainActivity mainActivity, Trip trip) {
        m.g_2.e(mainActivity, "<this>");
        Iterator countryIterator = mainActivity.getData().countries.iterator();
        Object foundCountry = null;
        while (true) {
            if (!countryIterator.hasNext()) {
                break;
            }
            Object candidate = countryIterator.next();
            // The first country with a matching code wins; later duplicates are ignored.
            if (m.g_2.a(((Country) candidate).code, trip.tripCode)) {
                foundCountry = candidate;
                break;
            }
        }
        Country country = (Country) foundCountry;
        if (country == null) {
            return "";
        }
        Iterator cityIterator = country.cities.iterator();
        Object foundCity = null;
        while (true) {
            if (!cityIterator.hasNext()) {
                break;
            }
            Object candidate = cityIterator.next();
            // city stays null when no city name equals trip.city; the page still renders, and the
            // subtitle then loses its country-name prefix.
            if (((City) candidate).name.equals(trip.city)) {
                foundCity = candidate;
                break;
            }
        }
        City city = (City) foundCity;
        String place = trip.city;
        // Without a chosen city, the country name becomes the place shown in both the title and
        // the heading.
        if (place == null) {
            place = country.name;
        }
        String subtitle = "";
        StringBuilder sb = new StringBuilder();
        Localizer localizer = Localizer.instance;
        // The lang attribute comes from Localizer.language, and the stylesheet is embedded inline,
        // so the head refers to no external file.
        sb.append("<!doctype html><html lang=\"" + Localizer.language + "\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">");
        sb.append("<title>" + escapeHtml(EventHelper.formatText("Reisepaket")) + " ");
        sb.append(escapeHtml(place));
        sb.append("</title><style>body{font:15px/1.5 system-ui,sans-serif;color:#15181D;background:#F6F7F9;margin:0;padding:16px}main{max-width:720px;margin:auto}header{background:#15181D;color:#fff;border-radius:20px;padding:18px 20px}header h1{margin:0;font-size:26px}header p{margin:4px 0 0;color:#C9CDD4}.rb{height:3px;border-radius:2px;margin-top:12px;background:linear-gradient(90deg,#FF6B6B,#FFA94D,#FFE066,#69DB7C,#4DABF7,#B197FC)}section{background:#fff;border:1px solid #EDEEF1;border-radius:18px;padding:12px 16px;margin-top:12px}h2{font-size:13px;letter-spacing:.06em;text-transform:uppercase;color:#6A707B;margin:4px 0 8px}ul{padding-left:20px}li{margin:4px 0}a{color:#15181D}.s{color:#6A707B;font-size:13px}footer{color:#6A707B;font-size:12px;margin:16px 4px}</style></head><body><main><header><h1>");
        sb.append(escapeHtml(country.flag + " " + place));
        sb.append("</h1><p>");
        // With stops, the subtitle starts with the stop chain from joinWithArrows. Otherwise, with
        // a matched city, it starts from the country name. With neither it stays empty, and only
        // TripStore.summary is shown.
        if (!trip.stops.isEmpty()) {
            subtitle = AppUtils.joinWithArrows(mainActivity, trip).concat(" · ");
        } else if (city != null) {
            subtitle = m.d_2.c(country.name, " · ");
        }
        TripStore tripStore = TripStore.INSTANCE;
        sb.append(escapeHtml(subtitle + TripStore.summary(trip)));
        sb.append("</p><div class=\"rb\"></div></header>");
        FieldMapper fieldMapper = new FieldMapper(16);
        String routeHtml;
        // The route section is skipped only when both plan and stops are empty; stops alone still
        // give a section with the bold stop chain.
        if (trip.plan.isEmpty() && trip.stops.isEmpty()) {
            routeHtml = "";
        } else {
            StringBuilder routeBuilder = new StringBuilder("<section><h2>" + fieldMapper.a(EventHelper.formatText("Reiseroute")) + "</h2>");
            if (!trip.stops.isEmpty()) {
                routeBuilder.append("<p><b>");
                routeBuilder.append((String) fieldMapper.a(AppUtils.joinWithArrows(mainActivity, trip)));
                routeBuilder.append("</b></p>");
            }
            routeBuilder.append("<ul>");
            String currentDate = null;
            for (PlanItem planItem : (List<PlanItem>) trip.filteredPlan()) {
                // A date heading is written each time startDate differs from the previous item's,
                // so grouping depends on filteredPlan placing equal dates next to each other.
                // Dates A, A, B give two headings, while A, B, A gives three. Each heading closes
                // the running list and opens a new one, and it uses the no-date label when u.i_2.F
                // holds for the start date.
                if (!planItem.startDate().equals(currentDate)) {
                    String startDate = planItem.startDate();
                    routeBuilder.append("</ul><p><b>");
                    routeBuilder.append((String) fieldMapper.a(u.i_2.F(planItem.startDate()) ? EventHelper.formatText("Ohne Datum") : AppUtils.formatWeekday(planItem.startDate())));
                    routeBuilder.append("</b></p><ul>");
                    currentDate = startDate;
                }
                routeBuilder.append("<li>");
                routeBuilder.append((String) fieldMapper.a(AppUtils.categoryIcon(planItem.kind) + " " + AppUtils.describeRoute(planItem)));
                // Dates, booking summary and note are each appended only when u.i_2.F is false for
                // them; booking and note each go on their own line in the secondary "s" style.
                String dates = AppUtils.describeDates(planItem);
                if (!u.i_2.F(dates)) {
                    routeBuilder.append(" · ");
                    routeBuilder.append((String) fieldMapper.a(dates));
                }
                String booking = AppUtils.summarizeBooking(planItem);
                if (!u.i_2.F(booking)) {
                    routeBuilder.append("<br><span class=\"s\">");
                    routeBuilder.append((String) fieldMapper.a(booking));
                    routeBuilder.append("</span>");
                }
                if (!u.i_2.F(planItem.note)) {
                    routeBuilder.append("<br><span class=\"s\">");
                    routeBuilder.append((String) fieldMapper.a(planItem.note));
                    routeBuilder.append("</span>");
                }
                routeBuilder.append("</li>");
            }
            routeHtml = routeBuilder.append("</ul></section>").toString();
            m.g_2.d(routeHtml, "toString(...)");
        }
        sb.append(routeHtml);
        CountryInfo countryInfo = country.info;
        if (countryInfo != null) {
            // Each fact goes through appendInfoRow, which writes nothing for values where u.i_2.F
            // holds, so a country lacking a fact simply has one row fewer.
            sb.append("<section><h2>" + escapeHtml(EventHelper.formatText("Gut zu wissen")) + "</h2><ul>");
            appendInfoRow(sb, EventHelper.formatText("Notruf"), b.i_2.I(countryInfo.emergencyNumbers, ", ", null, null, null, 62));
            // The plug text and then, if voltages exist, " · ", the voltages and " V" are joined
            // into one value. With voltages but no plugs, the value begins with the separator.
            appendInfoRow(sb, EventHelper.formatText("Steckdose"), (!countryInfo.plugs.isEmpty() ? EventHelper.formatText("Typ {0}", b.i_2.I(countryInfo.plugs, ", ", null, null, null, 62)) : "") + (!countryInfo.voltage.isEmpty() ? " · " + b.i_2.I(countryInfo.voltage, "/", null, null, null, 62) + " V" : ""));
            appendInfoRow(sb, EventHelper.formatText("Währung"), b.i_2.I(countryInfo.currencies, ", ", null, null, new FieldMapper(17), 30));
            appendInfoRow(sb, EventHelper.formatText("Verkehr"), countryInfo.drivingSide.equals("links") ? EventHelper.formatText("Linksverkehr") : countryInfo.drivingSide.equals("rechts") ? EventHelper.formatText("Rechtsverkehr") : "");
            appendInfoRow(sb, EventHelper.formatText("Vorwahl"), b.i_2.I(countryInfo.callingCodes, ", ", null, null, null, 62));
            appendInfoRow(sb, EventHelper.formatText("Trinkgeld"), countryInfo.tip);
            sb.append("</ul><p class=\"s\">");
            // When u.i_2.F holds for the tip, the shorter source line is used; otherwise the line
            // that also credits the tip source.
            sb.append(escapeHtml(u.i_2.F(countryInfo.tip) ? EventHelper.formatText("Quelle: Wikidata (CC0). Angaben ohne Gewähr.") : EventHelper.formatText("Quelle: Wikidata (CC0), Trinkgeld: Wikipedia (CC BY-SA). Angaben ohne Gewähr.")));
            sb.append("</p></section>");
        }
        ArrayList autoChecks = buildChecklist(country);
        if (!autoChecks.isEmpty() || !trip.items.isEmpty()) {
            sb.append("<section><h2>" + escapeHtml(EventHelper.formatText("Checkliste")) + "</h2><ul>");
            Iterator checkIterator = autoChecks.iterator();
            while (checkIterator.hasNext()) {
                AutoCheck autoCheck = (AutoCheck) checkIterator.next();
                sb.append("<li>");
                // The key here is "chk:" plus id with no country code. It equals checkKey's
                // result, because this country was found by matching the trip's own code.
                sb.append(trip.doneItems.contains("chk:" + autoCheck.id) ? "☑ " : "☐ ");
                sb.append(escapeHtml(autoCheck.icon + " " + autoCheck.text));
                sb.append("</li>");
            }
            // Own pack items follow the automatic checks and use their done flag, not doneItems.
            for (PackItem packItem : (List<PackItem>) trip.items) {
                sb.append("<li>");
                sb.append(packItem.done ? "☑ " : "☐ ");
                sb.append(escapeHtml(packItem.text));
                sb.append("</li>");
            }
            sb.append("</ul></section>");
        }
        // collectEvents yields pairs whose a field holds the AppEntry; the heading counts all
        // pairs, including apps shown unticked.
        ArrayList apps = EventHelper.collectEvents(mainActivity.getData(), trip, mainActivity.getHiddenCategories());
        Set launcherPackages = EventHelper.getLauncherPackages(mainActivity);
        sb.append("<section><h2>Apps (");
        sb.append(apps.size());
        sb.append(")</h2><ul>");
        for (a.b_2 pair : (ArrayList<a.b_2>) apps) {
            AppEntry appEntry = (AppEntry) pair.a;
            sb.append("<li>");
            m.g_2.e(appEntry, "a");
            String packageName = appEntry.packageName;
            String checkbox;
            // An app is ticked when its package name is in launcherPackages, or else when its
            // AppStore.keyOf key is in doneItems. An entry with a null package name relies on the
            // key alone.
            if (packageName == null || !launcherPackages.contains(packageName)) {
                AppStore appStore = AppStore.INSTANCE;
                String appKey = AppStore.keyOf(appEntry);
                if (!trip.doneItems.contains(appKey)) {
                    checkbox = "☐ ";
                } else {
                    checkbox = "☑ ";
                }
            } else {
                checkbox = "☑ ";
            }
            sb.append(checkbox);
            // With a store link the name becomes a link whose href is escaped like body text;
            // without one the name is printed in bold.
            String storeLink = EventHelper.getStoreLink(appEntry);
            if (storeLink != null) {
                sb.append("<a href=\"");
                sb.append(escapeHtml(storeLink));
                sb.append("\">");
                sb.append(escapeHtml(appEntry.name));
                sb.append("</a>");
            } else {
                sb.append("<b>");
                sb.append(escapeHtml(appEntry.name));
                sb.append("</b>");
            }
            if (!u.i_2.F(appEntry.note)) {
                sb.append(" <span class=\"s\">");
                sb.append(escapeHtml(appEntry.note));
                sb.append("</span>");
            }
            if (!u.i_2.F(appEntry.requirement)) {
                sb.append("<br><span class=\"s\">⚠ ");
                sb.append(escapeHtml(appEntry.requirement));
                sb.append("</span>");
            }
            // Details appear only when AppStore has an entry. Account and notes for which u.i_2.F
            // holds are set to null first, and the list built by b.j_2.w from the two texts is
            // written only when it is non-empty.
            Registration entry = AppStore.INSTANCE.getEntry(appEntry);
            if (entry != null) {
                String account = entry.account;
                if (u.i_2.F(account)) {
                    account = null;
                }
                String accountText = account != null ? EventHelper.formatText("Konto: {0}", account) : null;
                String notes = entry.notes;
                if (u.i_2.F(notes)) {
                    notes = null;
                }
                ArrayList details = b.j_2.w(new String[]{accountText, notes != null ? EventHelper.formatText("Notiz: {0}", notes) : null});
                if (!details.isEmpty()) {
                    sb.append("<br><span class=\"s\">");
                    sb.append(escapeHtml(b.i_2.I(details, " · ", null, null, null, 62)));
                    sb.append("</span>");
                }
            }
            sb.append("</li>");
        }
        // The URL built from country and city is written both as the href and as the visible link
        // text.
        String shareUrl = EventHelper.buildShareUrl(country, city);
        sb.append("</ul></section>");
        sb.append("<section><h2>Online</h2><p><a href=\"");
        sb.append(escapeHtml(shareUrl));
        sb.append("\">");
        sb.append(escapeHtml(shareUrl));
        sb.append("</a></p></section>");
        sb.append("<footer>");
        // The footer shows the data date of the activity's data.
        sb.append(escapeHtml(EventHelper.formatText("Erstellt mit LocalAppFinder · Stand der Daten: {0}", mainActivity.getData().dataDate)));
        sb.append("</footer></main></body></html>");
        String html = sb.toString();
        m.g_2.d(html, "toString(...)");
        return html;
    }

    /**
     * Writes one list row with a bold label and a value, both escaped, and returns without writing
     * anything when u.i_2.F holds for value.
     */
    public static final void appendInfoRow(StringBuilder sb, String label, String value) {
        if (u.i_2.F(value)) {
            return;
        }
        sb.append("<li><b>");
        sb.append(escapeHtml(label));
        sb.append(":</b> ");
        sb.append(escapeHtml(value));
        sb.append("</li>");
    }

    /**
     * Adds a header with a done/total counter and a card of check rows. With withItems false, only
     * the country's automatic checks are counted and shown, and the method returns once that card
     * is added. With true, the trip's own items, the add and suggestion chips and, when items
     * exist, a long-press hint follow.
     */
    public static final void addChecklistViews(MainActivity mainActivity, LinearLayout linearLayout, Trip trip, Country country, boolean withItems) {
        m.g_2.e(mainActivity, "<this>");
        ArrayList autoChecks = buildChecklist(country);
        List items = trip.items;
        List shownItems;
        if (withItems) {
            shownItems = items;
        } else {
            shownItems = b.q_2.a;
        }
        // total is the shown items plus the automatic checks, so 3 checks and 2 items give 5.
        int total = shownItems.size() + autoChecks.size();
        Set doneItems = trip.doneItems;
        int autoDone = 0;
        for (AutoCheck autoCheck : (ArrayList<AutoCheck>) autoChecks) {
            // Automatic checks count as done through their checkKey in doneItems, and items
            // through their own flag. The inner branch is entered only if a counter wraps past
            // Integer.MAX_VALUE.
            if (doneItems.contains(checkKey(trip, country, autoCheck.id)) && ++autoDone < 0) {
                b.j_2.x();
                throw null;
            }
        }
        int itemsDone = 0;
        for (Object item : shownItems) {
            if (((PackItem) item).done && ++itemsDone < 0) {
                b.j_2.x();
                throw null;
            }
        }
        int done = autoDone + itemsDone;
        String header = withItems ? EventHelper.formatText("✅ Reise-Checkliste") : EventHelper.formatText("✅ Checkliste für {0}", country.name);
        // The counter is appended only when total is positive: with 1 of 3 checks and 1 of 2 items
        // ticked, the header ends in "  2/5".
        if (total > 0) {
            header = header + "  " + done + "/" + total;
        }
        linearLayout.addView(AppUtils.createSectionHeader(mainActivity, header));
        LinearLayout cardLayout = AppUtils.createCardLayout(mainActivity, 20.0f);
        cardLayout.setPadding(0, AppUtils.dpToPx(mainActivity, 6), 0, AppUtils.dpToPx(mainActivity, 10));
        Iterator checkIterator = autoChecks.iterator();
        while (checkIterator.hasNext()) {
            AutoCheck autoCheck = (AutoCheck) checkIterator.next();
            String key = checkKey(trip, country, autoCheck.id);
            boolean checked = doneItems.contains(key);
            // Each automatic row gets a MapDialogTask built from the trip and that check's key,
            // and no long-click action is attached.
            MapDialogTask toggle = new MapDialogTask(trip, key, 5);
            addCheckRow(mainActivity, cardLayout, trip, autoCheck.icon, autoCheck.text, checked, toggle, null);
        }
        if (!withItems) {
            linearLayout.addView(cardLayout, AppUtils.marginParams(mainActivity, 0, 0, 14, 0, 14, 10, 11));
            return;
        }
        // The divider appears only between two non-empty groups.
        if (!autoChecks.isEmpty() && !items.isEmpty()) {
            cardLayout.addView(AppUtils.divider(mainActivity, 16));
        }
        for (PackItem packItem : (List<PackItem>) b.i_2.S(items)) {
            // Own items pass an empty icon, a DeferredCall for clicks and a DeferredAction for
            // long clicks; rows follow the order of b.i_2.S(items).
            addCheckRow(mainActivity, cardLayout, trip, "", packItem.text, packItem.done, new DeferredCall(2, packItem), new DeferredAction(mainActivity, packItem, trip, 4));
        }
        LinearLayout buttonRow = AppUtils.createRow(mainActivity);
        buttonRow.setPadding(AppUtils.dpToPx(mainActivity, 14), AppUtils.dpToPx(mainActivity, 8), AppUtils.dpToPx(mainActivity, 14), 0);
        buttonRow.addView(AppListViews.createChip(mainActivity, EventHelper.formatText("＋ Eintrag"), true, new DialogAction(mainActivity, trip, 9)), AppUtils.marginParams(mainActivity, -2, 0, 0, 0, 8, 0, 46));
        Iterable defaults = packingItems;
        ArrayList translated = new ArrayList<>(b.k.z(defaults, 10));
        // Each default passes through EventHelper.formatText first, and that result, not the
        // stored text, is the one compared and offered.
        for (String packingItem : (Iterable<String>) defaults) {
            translated.add(EventHelper.formatText(packingItem));
        }
        ArrayList suggestions = new ArrayList<>();
        Iterator translatedIterator = translated.iterator();
        while (translatedIterator.hasNext()) {
            String suggestion = (String) translatedIterator.next();
            boolean present = false;
            // A suggestion is dropped as soon as u.q_2.v returns true against any item's text;
            // with no items, every default stays.
            if (!items.isEmpty()) {
                Iterator itemIterator = items.iterator();
                while (itemIterator.hasNext()) {
                    if (u.q_2.v(((PackItem) itemIterator.next()).text, suggestion)) {
                        present = true;
                        break;
                    }
                }
            }
            if (!present) {
                suggestions.add(suggestion);
            }
        }
        // The suggestion chip appears only while at least one default is still missing, and its
        // DeferredAction receives that remaining list.
        if (!suggestions.isEmpty()) {
            buttonRow.addView(AppListViews.createChip(mainActivity, EventHelper.formatText("💡 Vorschläge"), false, new DeferredAction(suggestions, mainActivity, trip, 5)), AppUtils.marginParams(mainActivity, -2, 0, 0, 0, 0, 0, 62));
        }
        cardLayout.addView(buttonRow);
        // The hint is shown only when own items exist, since only those rows get a long-click
        // action.
        if (!items.isEmpty()) {
            TextView hintView = AppUtils.createTextView(mainActivity, EventHelper.formatText("Lange drücken auf einen eigenen Eintrag: ändern oder löschen."), 11.0f, mainActivity.getStyles().textSecondary, false);
            hintView.setPadding(AppUtils.dpToPx(mainActivity, 16), AppUtils.dpToPx(mainActivity, 8), AppUtils.dpToPx(mainActivity, 16), 0);
            cardLayout.addView(hintView);
        }
        linearLayout.addView(cardLayout, AppUtils.marginParams(mainActivity, 0, 0, 14, 0, 14, 10, 11));
    }

    /**
     * Builds one clickable row holding a box, an optional icon and the text. A click runs
     * ActionClickListener3 with onClick, the activity and the trip; a long-click listener is set
     * only when onLongClick is not null.
     */
    public static final void addCheckRow(MainActivity mainActivity, LinearLayout linearLayout, Trip trip, String icon, String text, boolean checked, l.a_2 onClick, DeferredAction onLongClick) {
        LinearLayout row = AppUtils.createRow(mainActivity);
        // 16 is Gravity.CENTER_VERTICAL, which lines up box, icon and text vertically.
        row.setGravity(16);
        row.setPadding(AppUtils.dpToPx(mainActivity, 12), AppUtils.dpToPx(mainActivity, 6), AppUtils.dpToPx(mainActivity, 16), AppUtils.dpToPx(mainActivity, 6));
        row.setClickable(true);
        row.setOnClickListener(new ActionClickListener3(onClick, mainActivity, trip, 9));
        if (onLongClick != null) {
            row.setOnLongClickListener(new LongClickHandler(onLongClick, 1));
        }
        String box = checked ? "☑️" : "☐";
        ThemeColors styles = mainActivity.getStyles();
        // Ticked boxes use the styles' divider color and unticked ones textSecondary.
        TextView boxView = AppUtils.createTextView(mainActivity, box, 19.0f, checked ? styles.divider : styles.textSecondary, false);
        boxView.setLayoutParams(AppUtils.marginParams(mainActivity, -2, 0, 0, 0, 8, 0, 46));
        row.addView(boxView);
        // An empty icon, as passed for own pack items, adds no icon view, so the text follows the
        // box directly.
        if (icon.length() > 0) {
            TextView iconView = AppUtils.createTextView(mainActivity, icon, 16.0f, mainActivity.getStyles().text, false);
            iconView.setLayoutParams(AppUtils.marginParams(mainActivity, -2, 0, 0, 0, 8, 0, 46));
            row.addView(iconView);
        }
        ThemeColors textStyles = mainActivity.getStyles();
        TextView textView = AppUtils.createTextView(mainActivity, text, 14.0f, checked ? textStyles.textSecondary : textStyles.text, false);
        // 16 is Paint.STRIKE_THRU_TEXT_FLAG; OR-ing it keeps the existing paint flags while
        // striking through ticked text.
        if (checked) {
            textView.setPaintFlags(textView.getPaintFlags() | 16);
        }
        m.d_2.e(0, -2, 1.0f, row, textView);
        linearLayout.addView(row);
    }

    /**
     * Adds a card explaining the offline package, with two chips: saving runs a DialogAction with
     * the activity and trip, and sharing runs an ItemActionTask with the country and city. The
     * card's outer margins match those of the checklist card.
     */
    public static final void addExportCard(MainActivity mainActivity, LinearLayout linearLayout, Trip trip, Country country, City city) {
        m.g_2.e(mainActivity, "<this>");
        LinearLayout cardLayout = AppUtils.createCardLayout(mainActivity, 20.0f);
        cardLayout.setPadding(AppUtils.dpToPx(mainActivity, 16), AppUtils.dpToPx(mainActivity, 12), AppUtils.dpToPx(mainActivity, 16), AppUtils.dpToPx(mainActivity, 14));
        cardLayout.addView(AppUtils.createTextView(mainActivity, EventHelper.formatText("📦  Reisepaket"), 15.0f, mainActivity.getStyles().text, true));
        TextView descriptionView = AppUtils.createTextView(mainActivity, EventHelper.formatText("Apps, Länder-Infos und deine Liste sind schon auf dem Gerät und funktionieren ohne Internet. Als Datei gespeichert hast du alles zusätzlich griffbereit: Apps mit Links, Notrufnummern, Checkliste und deine Notizen."), 13.0f, mainActivity.getStyles().textSecondary, false);
        descriptionView.setLayoutParams(AppUtils.marginParams(mainActivity, 0, 0, 0, 4, 0, 0, 55));
        cardLayout.addView(descriptionView);
        LinearLayout buttonRow = AppUtils.createRow(mainActivity);
        buttonRow.setPadding(0, AppUtils.dpToPx(mainActivity, 10), 0, 0);
        buttonRow.addView(AppListViews.createChip(mainActivity, EventHelper.formatText("💾 Reisepaket speichern"), true, new DialogAction(mainActivity, trip, 8)), AppUtils.marginParams(mainActivity, -2, 0, 0, 0, 8, 0, 46));
        buttonRow.addView(AppListViews.createChip(mainActivity, EventHelper.formatText("↗ Teilen"), false, new ItemActionTask(mainActivity, country, city, 3)), AppUtils.marginParams(mainActivity, -2, 0, 0, 0, 0, 0, 62));
        cardLayout.addView(buttonRow);
        linearLayout.addView(cardLayout, AppUtils.marginParams(mainActivity, 0, 0, 14, 0, 14, 10, 11));
    }
}
