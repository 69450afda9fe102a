/*
 * Turns an Address into a country, city and free place name, then applies the result quietly or as
 * an explicit selection, depending on silent. The country is looked up by ISO code in the host's
 * country list. The city is the first listed one whose match names equal or occur in a lowercased
 * address part. If no city matches, a name is picked from the address instead. Silent calls update
 * previousCountry, pendingTrip and herePlace and re-render only on change, while other calls
 * select the result and confirm it in a toast.
 */
package app.ui;

import android.location.Address;
import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import arrays.Intrinsics;
import base.LocationMatch;
import base.Unit;
import collections.CollectionsKt;
import collections.Iterables;
import functions.AddressCallback;
import regex.StringUtils;
import regex.TextUtils2;

public final class LocationResolverCallback implements AddressCallback {
    public final HostActivity host;
    public final Location location;
    public final boolean silent;

    public LocationResolverCallback(HostActivity host, boolean silent, Location location) {
        this.host = host;
        this.silent = silent;
        this.location = location;
    }

    @Override
    public Object onAddress(Object newBroadcast) {
        Address address = (Address) newBroadcast;
        Intrinsics.checkNotNullParameter(this.host, "<this>");
        Location location = this.location;
        Intrinsics.checkNotNullParameter(location, "l");
        HostActivity hostActivity = this.host;
        // A null address, or one without a country code, leads to a toast only when not silent.
        // Silent calls then change nothing.
        String iso = address != null ? address.getCountryCode() : null;
        if (iso != null) {
            Country c = null;
            Iterator it = hostActivity.getData().countries.iterator();
            while (it.hasNext()) {
                Country candidate = (Country) it.next();
                // Codes compare ignoring case, so a lower-case code from the address still matches
                // an upper-case entry in the data.
                if (TextUtils2.equalsIgnoreCase(candidate.code, iso)) {
                    c = candidate;
                    break;
                }
            }
            if (c == null) {
                if (!this.silent) {
                    // Uses the ISO code when the address gives no country name.
                    String name = address.getCountryName();
                    if (name == null) {
                        name = iso;
                    }
                    EventHelper.showToast(hostActivity,
                            EventHelper.formatText("Für {0} gibt es noch keine Daten.", name));
                }
            } else {
                // Null parts are dropped, and the rest are lowercased with Locale.ROOT so matching
                // does not depend on the device language.
                ArrayList geo = CollectionsKt.listOfNotNull(new String[]{
                        address.getLocality(), address.getSubAdminArea(),
                        address.getAdminArea(), address.getSubLocality()});
                ArrayList geo2 = new ArrayList(Iterables.sizeOf(geo, 10));
                for (String part : (ArrayList<String>) geo) {
                    Locale locale = Locale.ROOT;
                    Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                    String strToLowerCase = part.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(strToLowerCase, "toLowerCase(...)");
                    geo2.add(strToLowerCase);
                }
                // first city whose match names equal or occur in one of the address parts
                City match2 = null;
                Iterator it4 = c.cities.iterator();
                search:
                while (it4.hasNext()) {
                    City city = (City) it4.next();
                    List match = city.match;
                    // A city with an empty match list can never be chosen here.
                    if (match.isEmpty()) {
                        continue;
                    }
                    for (String m : (List<String>) match) {
                        Locale locale2 = Locale.ROOT;
                        Intrinsics.checkNotNullExpressionValue(locale2, "ROOT");
                        String strToLowerCase2 = m.toLowerCase(locale2);
                        Intrinsics.checkNotNullExpressionValue(strToLowerCase2, "toLowerCase(...)");
                        for (String g : (ArrayList<String>) geo2) {
                            // Cities are the outer loop, so the first city in list order wins even
                            // if a later one would match exactly. The test is plain containment,
                            // for example match name "ulm" hits the part "neu-ulm".
                            if (Intrinsics.areEqual(g, strToLowerCase2) ||
                                    StringUtils.contains(g, strToLowerCase2, false)) {
                                match2 = city;
                                break search;
                            }
                        }
                    }
                }
                // A free name is computed only when no city matched, so at most one of match2 and
                // freeName is non-null.
                String freeName = match2 == null ? EventHelper.pickCityName(hostActivity, address) : null;
                // same holds when the host already shows this country and this city, or no city on
                // both sides. A selected city against a free-name result is never the same,
                // because match2 is null there.
                boolean same = Intrinsics.areEqual(
                        hostActivity.selectedCountry != null ? hostActivity.selectedCountry.code : null,
                        c.code) &&
                        Intrinsics.areEqual(
                                hostActivity.selectedCity != null ? hostActivity.selectedCity.name : null,
                                match2 != null ? match2.name : null);
                LocationMatch foundTrip = new LocationMatch(c, match2, freeName);
                if (this.silent) {
                    // Both comparisons use the stored values before they are overwritten, so they
                    // measure change since the previous fix. pendingTrip is cleared when the
                    // result equals the current selection.
                    boolean sameCountry = Intrinsics.areEqual(hostActivity.previousCountry, foundTrip);
                    hostActivity.previousCountry = foundTrip;
                    boolean sameTrip = Intrinsics.areEqual(same ? null : foundTrip, hostActivity.pendingTrip);
                    hostActivity.pendingTrip = same ? null : foundTrip;
                    // "here" is written only when the result matches the selection, autoLocate is
                    // on and the name actually differs from herePlace.
                    if (same && hostActivity.autoLocate &&
                            !Intrinsics.areEqual(hostActivity.herePlace, freeName)) {
                        hostActivity.herePlace = freeName;
                        hostActivity.getPrefs().edit().putString("here", freeName).apply();
                    }
                    // Re-renders only on change and only on the home tab with no list, city picker
                    // or detail open, so other screens are not redrawn under the user.
                    if ((!sameCountry || !sameTrip)
                            && hostActivity.tab == MainTab.HOME
                            && !hostActivity.inList
                            && !hostActivity.cityPickerOpen
                            && hostActivity.selectedDetail == null) {
                        AppUtils.renderScreen(hostActivity, null);
                    }
                    if (freeName != null) {
                        // Runs only with a free name, that is, when no listed city matched.
                        EventHelper.updateLocationLocale(hostActivity, location, freeName);
                    }
                } else {
                    hostActivity.previousCountry = foundTrip;
                    // Non-silent calls skip the pending-trip logic and select at once. The label
                    // prefers the matched city, then the free name, then the country name.
                    hostActivity.selectLocation(c, match2, true, freeName);
                    String label = match2 != null ? match2.name
                            : (freeName != null ? freeName : c.name);
                    EventHelper.showToast(hostActivity,
                            EventHelper.formatText("Standort: {0}", label));
                    if (freeName != null) {
                        EventHelper.updateLocationLocale(hostActivity, location, freeName);
                    }
                }
            }
        } else if (!this.silent) {
            EventHelper.showToast(hostActivity,
                    EventHelper.formatText("Land konnte nicht bestimmt werden."));
        }
        return Unit.INSTANCE;
    }
}
