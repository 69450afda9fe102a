/*
 * Immutable value record for one pride event: names, country, coordinates, date range, month,
 * links, alternative names, type, category, days and place. Before assigning, the constructor
 * passes start, end, alternatives, type, category, days and place to m.g_2.e with a label. equals
 * and hashCode cover all seventeen fields, so two events match only if every field matches, and
 * they can serve as map keys or be deduplicated.
 */
package app.ui;

import arrays.HashUtil;

import java.util.List;

public final class Pride {
    public final String name;
    public final String city;
    public final String countryCode;
    /**
     * equals compares coordinates with Double.compare, so NaN matches NaN and 0.0 differs from
     * -0.0, which agrees with Double.hashCode.
     */
    public final double lat;
    public final double lon;
    public final String start;
    public final String end;
    public final int month;
    public final String url;
    public final String last;
    public final String localCode;
    public final List alternatives;
    public final String type;
    public final String category;
    public final List days;
    public final boolean generated;
    public final String place;

    public Pride(String name, String city, String countryCode, double lat, double lon, String start, String end, int month, String url, String last, String localCode, List alternatives, String type, String category, List days, boolean generated, String place) {
        // hashCode calls name.hashCode() and place.hashCode() directly, so both must be non-null
        // for an event to be hashed.
        m.g_2.e(start, "start");
        m.g_2.e(end, "end");
        m.g_2.e(alternatives, "alt");
        m.g_2.e(type, "type");
        m.g_2.e(category, "cat");
        m.g_2.e(days, "days");
        m.g_2.e(place, "place");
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
        this.alternatives = alternatives;
        this.type = type;
        this.category = category;
        this.days = days;
        this.generated = generated;
        this.place = place;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            // Fields are compared in declaration order, and the first mismatch yields false
            // without checking the rest.
            return other instanceof Pride ? m.g_2.a(this.name, ((Pride) other).name) ? m.g_2.a(this.city, ((Pride) other).city) ? m.g_2.a(this.countryCode, ((Pride) other).countryCode) ? Double.compare(this.lat, ((Pride) other).lat) == 0 ? Double.compare(this.lon, ((Pride) other).lon) == 0 ? m.g_2.a(this.start, ((Pride) other).start) ? m.g_2.a(this.end, ((Pride) other).end) ? this.month == ((Pride) other).month ? m.g_2.a(this.url, ((Pride) other).url) ? m.g_2.a(this.last, ((Pride) other).last) ? m.g_2.a(this.localCode, ((Pride) other).localCode) ? m.g_2.a(this.alternatives, ((Pride) other).alternatives) ? m.g_2.a(this.type, ((Pride) other).type) ? m.g_2.a(this.category, ((Pride) other).category) ? m.g_2.a(this.days, ((Pride) other).days) ? this.generated == ((Pride) other).generated ? m.g_2.a(this.place, ((Pride) other).place) : false : false : false : false : false : false : false : false : false : false : false : false : false : false : false : false : false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order as equals, multiplying the running value by 31 before
        // each next field, so equal events always give equal hashes.
        int hash = HashUtil.mixHash(HashUtil.mixHash(this.name.hashCode() * 31, 31, this.city), 31, this.countryCode);
        int withLat = (Double.hashCode(this.lat) + hash) * 31;
        int withEnd = HashUtil.mixHash(HashUtil.mixHash((Double.hashCode(this.lon) + withLat) * 31, 31, this.start), 31, this.end);
        int withLocalCode = HashUtil.mixHash(HashUtil.mixHash(HashUtil.mixHash((Integer.hashCode(this.month) + withEnd) * 31, 31, this.url), 31, this.last), 31, this.localCode);
        int withCategory = HashUtil.mixHash(HashUtil.mixHash(HashUtil.mixListHash(this.alternatives, withLocalCode, 31), 31, this.type), 31, this.category);
        int withDays = HashUtil.mixListHash(this.days, withCategory, 31);
        int withGenerated = (Boolean.hashCode(this.generated) + withDays) * 31;
        return this.place.hashCode() + withGenerated;
    }

    @Override
    public final String toString() {
        // Uses short labels: cc for countryCode, lc for localCode, alt, cat and gen.
        return "Pride(name=" + this.name + ", city=" + this.city + ", cc=" + this.countryCode + ", lat=" + this.lat
                + ", lon=" + this.lon + ", start=" + this.start + ", end=" + this.end + ", month=" + this.month
                + ", url=" + this.url + ", last=" + this.last + ", lc=" + this.localCode + ", alt=" + this.alternatives
                + ", type=" + this.type + ", cat=" + this.category + ", days=" + this.days + ", gen=" + this.generated
                + ", place=" + this.place + ")";
    }
}
