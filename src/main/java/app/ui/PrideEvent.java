/*
 * Immutable value record for one event, holding its name, location (city, country code,
 * coordinates, place), start and end strings, month, links, type and category, a per-day list and
 * a generated flag. The constructor rejects null for seven of the reference fields and leaves the
 * rest nullable. equals, hashCode and toString each walk all seventeen fields in declaration
 * order, so two records are equal only when every field matches.
 */
package app.ui;

import java.util.List;

import m.Checks;
import m.ViewUtils;

/** A Pride event. */
public final class PrideEvent {
    public final String name;
    public final String city;
    public final String countryCode;
    /**
     * Coordinates are plain doubles with no range check; equals compares them with Double.compare,
     * not ==.
     */
    public final double lat;
    public final double lon;
    public final String start;
    public final String end;
    /**
     * month is stored as given; nothing here limits it to 1–12.
     */
    public final int month;
    public final String url;
    public final String last;
    public final String localCode;
    /**
     * Raw List, stored by reference, so later changes to the caller's list show up in this record
     * and in its hash.
     */
    public final List alternates;
    public final String type;
    public final String category;
    public final List days;
    public final boolean generated;
    public final String place;

    public PrideEvent(String name, String city, String countryCode,
                      double lat, double lon, String start, String end,
                      int month, String url, String last,
                      String localCode, List alternates,
                      String type, String category, List days,
                      boolean generated, String place) {
        // Only start, end, alternates, type, category, days and place are checked; name, city,
        // countryCode, url, last and localCode may be null. The checks run before any field is
        // assigned, so a failing check throws before the record is filled.
        Checks.checkNotNullParameter(start, "start");
        Checks.checkNotNullParameter(end, "end");
        Checks.checkNotNullParameter(alternates, "alt");
        Checks.checkNotNullParameter(type, "type");
        Checks.checkNotNullParameter(category, "cat");
        Checks.checkNotNullParameter(days, "days");
        Checks.checkNotNullParameter(place, "place");
        this.name = name;
        this.city = city;
        this.countryCode = countryCode;
        this.lat = lat;
        this.lon = lon;
        this.start = start;
        this.end = end;
        this.month = month;
        this.url = url;
        this.last = last;
        this.localCode = localCode;
        // The lists are kept as passed, not copied.
        this.alternates = alternates;
        this.type = type;
        this.category = category;
        this.days = days;
        this.generated = generated;
        this.place = place;
    }

    @Override
    public final boolean equals(Object o) {
        // Identity shortcut avoids seventeen comparisons when an instance is compared with itself.
        if (this == o) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false here.
        if (!(o instanceof PrideEvent)) {
            return false;
        }
        PrideEvent other = (PrideEvent) o;
        if (!Checks.areEqual(name, other.name)) {
            return false;
        }
        if (!Checks.areEqual(city, other.city)) {
            return false;
        }
        if (!Checks.areEqual(countryCode, other.countryCode)) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which agrees
        // with Double.hashCode in hashCode and keeps equal records at equal hashes.
        if (Double.compare(lat, other.lat) != 0) {
            return false;
        }
        if (Double.compare(lon, other.lon) != 0) {
            return false;
        }
        if (!Checks.areEqual(start, other.start)) {
            return false;
        }
        if (!Checks.areEqual(end, other.end)) {
            return false;
        }
        // Primitive fields (month, generated) are compared directly; the references all go through
        // Checks.areEqual.
        if (month != other.month) {
            return false;
        }
        if (!Checks.areEqual(url, other.url)) {
            return false;
        }
        if (!Checks.areEqual(last, other.last)) {
            return false;
        }
        if (!Checks.areEqual(localCode, other.localCode)) {
            return false;
        }
        if (!Checks.areEqual(alternates, other.alternates)) {
            return false;
        }
        if (!Checks.areEqual(type, other.type)) {
            return false;
        }
        if (!Checks.areEqual(category, other.category)) {
            return false;
        }
        if (!Checks.areEqual(days, other.days)) {
            return false;
        }
        if (generated != other.generated) {
            return false;
        }
        if (!Checks.areEqual(place, other.place)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step folds one more field into the running value with multiplier 31, in the same
        // field order as equals. Primitives are added through their boxed hashCode and then
        // multiplied by 31 by hand.
        int result = ViewUtils.hashStep(ViewUtils.hashStep(name.hashCode() * 31, 31, city), 31, countryCode);
        result = (Double.hashCode(lat) + result) * 31;
        result = ViewUtils.hashStep(ViewUtils.hashStep((Double.hashCode(lon) + result) * 31, 31, start), 31, end);
        result = ViewUtils.hashStep(ViewUtils.hashStep(
                ViewUtils.hashStep((Integer.hashCode(month) + result) * 31, 31, url), 31, last), 31, localCode);
        // The two lists are folded in with hashListStep instead of hashStep, at the same position
        // they take in equals.
        result = ViewUtils.hashStep(ViewUtils.hashStep(ViewUtils.hashListStep(alternates, result, 31), 31, type),
                31, category);
        result = ViewUtils.hashListStep(days, result, 31);
        result = (Boolean.hashCode(generated) + result) * 31;
        // place is the last field, so it is added without a trailing multiply. Its constructor
        // null check makes the direct hashCode call possible.
        return place.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Uses short labels (cc, lc, alt, cat, gen) and the prefix "Pride", so log output does not
        // spell out the field names.
        return "Pride(name=" + name + ", city=" + city + ", cc=" + countryCode + ", lat=" + lat + ", lon=" + lon
                + ", start=" + start + ", end=" + end + ", month=" + month + ", url=" + url + ", last=" + last
                + ", lc=" + localCode + ", alt=" + alternates + ", type=" + type + ", cat=" + category
                + ", days=" + days + ", gen=" + generated + ", place=" + place + ")";
    }
}
