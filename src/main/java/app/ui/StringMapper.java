/*
 * Acts as a mapping function whose behaviour is fixed by kind at construction, with a dispatching
 * on it. Some kinds store the value into a field of the activity or EventsView and return a.g_2.c.
 * Others turn a country code or trip into display text through the activity's country list or
 * CountryData2, and kind 9 resolves a Stop through AppUtils. Any kind outside 0 to 10 defers work
 * to the main handler.
 */
package app.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

// Maps a value to a result; kind selects which mapping.
public final class StringMapper implements l.l_2 {
    public final int kind;
    public final MainActivity activity;

    public StringMapper(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object a(Object value) {
        switch (this.kind) {
            case 0:
                EventsView.searchQuery = (String) value;
                this.activity.hasPendingPermission = false;
                return a.g_2.c;
            case 1: {
                Trip trip = (Trip) value;
                // The scan keeps the first country for which m.g_2.a(code, trip.countryCode)
                // holds; later matches are ignored.
                Country match = null;
                Iterator iterator = this.activity.data().countries.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (m.g_2.a(((Country) next).code, trip.countryCode)) {
                        match = (Country) next;
                        break;
                    }
                }
                String name;
                // Falls back to the raw code when no country matches or the match has a null name,
                // so a trip with code "AT" and no match shows "AT".
                if (match == null || (name = match.name) == null) {
                    name = trip.countryCode;
                }
                String date = trip.date;
                // Reparses the stored date as yyyy-MM-dd and reformats it as weekday, day and
                // month in LocaleSettings.locale; any parse failure leaves the original string in
                // place.
                try {
                    Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date);
                    date = new SimpleDateFormat("EE, d.M.", LocaleSettings.locale).format(parsed);
                } catch (Exception e) {
                }
                return m.d_2.d(name, " ", date);
            }
            case 2: {
                String code = (String) value;
                Country match = null;
                Iterator iterator = this.activity.data().countries.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (m.g_2.a(((Country) next).code, code)) {
                        match = (Country) next;
                        break;
                    }
                }
                // Same first-match lookup as kind 1, returning the code itself when nothing
                // matches or the name is null.
                if (match != null) {
                    String name = match.name;
                    if (name != null) {
                        code = name;
                    }
                }
                return code;
            }
            case 3:
                return CountryData2.lookupName(this.activity.data(), (String) value);
            case 4:
                return CountryData2.lookupCountries(this.activity.data(), (String) value);
            case 5:
                return CountryData2.lookupCountries(this.activity.data(), (String) value);
            case 6:
                this.activity.pendingCategory = (String) value;
                return a.g_2.c;
            case 7:
                this.activity.lastAction = (String) value;
                return a.g_2.c;
            case 8:
                this.activity.searchQuery = (String) value;
                return a.g_2.c;
            case 9:
                return AppUtils.resolveField(this.activity, (Stop) value);
            case 10:
                return CountryData2.lookupCountries(this.activity.data(), (String) value);
            default:
                // Posting runs the DelayedActionRunnable later on the handler's thread instead of
                // inside this call.
                this.activity.mainHandler.post(new DelayedActionRunnable((String) value, this.activity, 2));
                return a.g_2.c;
        }
    }
}
