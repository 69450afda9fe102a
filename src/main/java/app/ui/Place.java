/*
 * Immutable value type for one venue with coordinates, address, hours, website and two flags.
 * category() sorts the free-text kind into one of the six names in CATEGORIES, and CATEGORY_ICONS
 * pairs each of those names with an icon string. equals, hashCode and toString cover all ten
 * fields.
 */
package app.ui;

import java.util.List;
import java.util.Objects;

/**
 * Ein Ort; kind ist die Ortsart ("Club", "Bar", "Sauna", ...), aus der
 * category() die Kategorie ableitet.
 */
public final class Place {
    /**
     * Order of the category names; category() only ever returns one of these six.
     */
    public static final List<String> CATEGORIES = b.j_2.v(new String[]{
            "Bars", "Clubs", "Saunas", "Essen & Café", "Übernachten", "Sonstiges"});
    public static final Object CATEGORY_ICONS = b.u_2.v(new a.b_2("Bars", "\ud83c\udf78"), new a.b_2("Clubs", "\ud83e\udea9"), new a.b_2("Saunas", "\u2668\ufe0f"), new a.b_2("Essen & Café", "\u2615"), new a.b_2("Übernachten", "\ud83d\udecf\ufe0f"), new a.b_2("Sonstiges", "\ud83d\udccd"));
    public final String name, kind, level;
    public final double lat, lon;
    public final String address, hours, website;
    public final boolean gay, lesbian;

    public Place(String name, String kind, String level, double lat, double lon,
                 String address, String hours, String website, boolean gay, boolean lesbian) {
        this.name = name;
        this.kind = kind;
        this.level = level;
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.hours = hours;
        this.website = website;
        this.gay = gay;
        this.lesbian = lesbian;
    }

    public final String category() {
        // Matching is exact and case-sensitive: "Kneipe" gives "Bars", while "kneipe" or "Museum"
        // gives "Sonstiges". kind must be non-null, since a switch on a null String throws
        // NullPointerException.
        switch (kind) {
            case "Club":
            case "Stripclub": return "Clubs";
            case "Bar":
            case "Kneipe":
            case "Tanzlokal": return "Bars";
            case "Sauna": return "Saunas";
            case "Café":
            case "Imbiss":
            case "Restaurant": return "Essen & Café";
            case "Hotel":
            case "Hostel":
            case "Pension":
            case "Ferienwohnung": return "Übernachten";
            default: return "Sonstiges";
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Place)) return false;
        Place other = (Place) o;
        // Coordinates use Double.compare, so NaN equals NaN and 0.0 differs from -0.0, which
        // agrees with Double.hashCode in hashCode.
        return Objects.equals(name, other.name)
                && Objects.equals(kind, other.kind)
                && Objects.equals(level, other.level)
                && Double.compare(lat, other.lat) == 0
                && Double.compare(lon, other.lon) == 0
                && Objects.equals(address, other.address)
                && Objects.equals(hours, other.hours)
                && Objects.equals(website, other.website)
                && gay == other.gay
                && lesbian == other.lesbian;
    }

    @Override
    public final int hashCode() {
        // Folds the same fields in the same order as equals, so equal places get equal hashes.
        // name.hashCode() requires a non-null name.
        int h = m.d_2.a(m.d_2.a(name.hashCode() * 31, 31, kind), 31, level);
        int h1 = (Double.hashCode(lat) + h) * 31;
        int h2 = m.d_2.a(m.d_2.a(m.d_2.a((Double.hashCode(lon) + h1) * 31, 31, address), 31, hours), 31, website);
        int h3 = (Boolean.hashCode(gay) + h2) * 31;
        return Boolean.hashCode(lesbian) + h3;
    }

    @Override
    public final String toString() {
        return "Place(name=" + name + ", kind=" + kind + ", level=" + level + ", lat=" + lat + ", lon=" + lon
                + ", address=" + address + ", hours=" + hours + ", website=" + website + ", gay=" + gay
                + ", lesbian=" + lesbian + ")";
    }
}
