/*
 * Provides many orderings from one Comparator class, chosen by the mode given at construction.
 * Each case casts both arguments to the type it expects, then passes a derived key to
 * Compare.compareValues. The cases order app entries by pin state, strings, scores, distance from
 * a centre point, timestamps, event dates, lowercased names, country and city names, floats, and
 * trip labels. An argument of the wrong type for the mode throws ClassCastException.
 */
package app.ui;

import arrays.Checks;
import arrays.ObjectHolder;
import common.Compare;
import common.ValuePair;
import java.util.Comparator;
import java.util.Locale;
import regex.StringChecks;

public final class SortComparator2 implements Comparator {
    /**
     * Cases 0 to 14 are explicit; any other value, negative ones included, falls to the default
     * trip ordering.
     */
    public final int mode;

    public SortComparator2(int i) {
        this.mode = i;
    }

    public final int compare(Object a, Object b) {
        switch (mode) {
            case 0:
                // Modes 0 and 12 behave the same: lower rank sorts first, so pinned entries lead.
                return Compare.compareValues(rank((ValuePair) a), rank((ValuePair) b));
            case 1:
                return Compare.compareValues((String) ((ValuePair) a).first, (String) ((ValuePair) b).first);
            case 2:
                return Compare.compareValues((String) ((ValuePair) a).first, (String) ((ValuePair) b).first);
            case 3:
                // Ascending, so the lowest score comes first.
                return Compare.compareValues(((app.ui.PlaneCandidate) a).score, ((app.ui.PlaneCandidate) b).score);
            case 4:
                // descending
                return Compare.compareValues(((app.ui.PositionedPlane) b).score, ((app.ui.PositionedPlane) a).score);
            case 5:
                // squared distance from the centre point (0.5, 0.5)
                float[] car = (float[]) a;
                // Example: (0.5, 0.5) gives 0 and (0, 1) gives 0.5, so points nearer the centre
                // sort first. The square root is skipped because it would not change the order.
                float f = car[0];
                float f2 = car[1];
                Float valueOf = Float.valueOf(((f2 - 0.5f) * (f2 - 0.5f)) + ((f - 0.5f) * (f - 0.5f)));
                float[] car2 = (float[]) b;
                float f3 = car2[0];
                float f4 = car2[1];
                return Compare.compareValues(valueOf, Float.valueOf(((f4 - 0.5f) * (f4 - 0.5f)) + ((f3 - 0.5f) * (f3 - 0.5f))));
            case 6:
                return Compare.compareValues(((app.ui.DateKey) a).timestamp, ((app.ui.DateKey) b).timestamp);
            case 7:
                // Orders by the date EventText.effectiveDate derives, not by a stored field.
                return Compare.compareValues(EventText.effectiveDate((app.ui.Pride) a), EventText.effectiveDate((app.ui.Pride) b));
            case 8:
                AppEntry entry1 = (AppEntry) a;
                String str = entry1.name;
                // Locale.ROOT makes the lowercasing independent of the device locale, so the order
                // is case-insensitive and the same everywhere.
                Locale locale = Locale.ROOT;
                Checks.notNullValue(locale, "ROOT");
                String lowerCase = str.toLowerCase(locale);
                Checks.notNullValue(lowerCase, "toLowerCase(...)");
                AppEntry entry2 = (AppEntry) b;
                String str2 = entry2.name;
                Checks.notNullValue(locale, "ROOT");
                String lowerCase2 = str2.toLowerCase(locale);
                Checks.notNullValue(lowerCase2, "toLowerCase(...)");
                return Compare.compareValues(lowerCase, lowerCase2);
            case 9:
                return Compare.compareValues(((app.ui.Country) a).name, ((app.ui.Country) b).name);
            case 10:
                return Compare.compareValues(((app.ui.Country) a).name, ((app.ui.Country) b).name);
            case 11:
                // Ascending by the Float in each pair's second slot.
                return Compare.compareValues((Float) ((ValuePair) a).second, (Float) ((ValuePair) b).second);
            case 12:
                return Compare.compareValues(rank((ValuePair) a), rank((ValuePair) b));
            case 13:
                Country country = (Country) a;
                ObjectHolder shared = PrideSearch.shared;
                // Both sides go through the same normalize2 call, so names compare by their
                // normalized forms.
                String normalized2 = PrideSearch.normalize2(country.name);
                Country country2 = (Country) b;
                return Compare.compareValues(normalized2, PrideSearch.normalize2(country2.name));
            case 14:
                City city = (City) a;
                ObjectHolder sharedRef = PrideSearch.shared;
                String normalized = PrideSearch.normalize2(city.name);
                City city2 = (City) b;
                return Compare.compareValues(normalized, PrideSearch.normalize2(city2.name));
            default:
                // descending by the first non-blank of nickname, title, name
                Trip trip = (Trip) b;
                // Example: nickname "  " and title "Summer" give "Summer"; name is used only when
                // both earlier fields are blank.
                String str3 = trip.nickname;
                if (StringChecks.isBlank(str3)) {
                    str3 = trip.title;
                    if (StringChecks.isBlank(str3)) {
                        str3 = trip.name;
                    }
                }
                Trip trip2 = (Trip) a;
                String str4 = trip2.nickname;
                if (StringChecks.isBlank(str4)) {
                    str4 = trip2.title;
                    if (StringChecks.isBlank(str4)) {
                        str4 = trip2.name;
                    }
                }
                // str3 comes from b, so this comparison is reversed and labels sort in descending
                // order.
                return Compare.compareValues(str3, str4);
        }
    }

    // pinned entries first, then highlighted ones, then the rest
    private static int rank(ValuePair pair) {
        AppEntry appEntry = (AppEntry) pair.first;
        // A pinned entry scores 0 even when it is also highlighted, because the pinned check comes
        // first.
        return appEntry.pinned ? 0 : appEntry.highlighted ? 1 : 2;
    }
}
