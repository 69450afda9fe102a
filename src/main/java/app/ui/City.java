/*
 * Immutable value object for a city: a name, four lists, and optional climate data. equals
 * compares all six fields in declaration order. hashCode folds the same fields in the same order,
 * so cities that are equal also hash equally. toString prints every field in constructor order.
 */
package app.ui;

import java.util.List;

public final class City {

    public final List apps;
    public final List eu;
    public final List kunde;
    /**
     * May be null. hashCode checks for null here and adds 0 when it is absent.
     */
    public final ClimateData klima;
    public final List match;
    public final String name;

    public City(
            String name,
            List match,
            List apps,
            List kunde,
            List eu,
            ClimateData klima) {
        this.name = name;
        this.match = match;
        this.apps = apps;
        this.kunde = kunde;
        this.eu = eu;
        this.klima = klima;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof City)) {
            return false;
        }
        City that = (City) obj;
        if (!m.g_2.a(this.name, that.name)) {
            return false;
        }
        if (!m.g_2.a(this.match, that.match)) {
            return false;
        }
        if (!m.g_2.a(this.apps, that.apps)) {
            return false;
        }
        if (!m.g_2.a(this.kunde, that.kunde)) {
            return false;
        }
        if (!m.g_2.a(this.eu, that.eu)) {
            return false;
        }
        if (!m.g_2.a(this.klima, that.klima)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The name is dereferenced directly, so hashCode has no null handling for it. Each
        // intermediate result is passed on with multiplier 31. klima is added last with no further
        // multiplication.
        int hash = this.name.hashCode() * 31;
        int hash2 = m.d_2.b(this.match, hash, 31);
        int hash3 = m.d_2.b(this.apps, hash2, 31);
        int hash4 = m.d_2.b(this.kunde, hash3, 31);
        int hash5 = m.d_2.b(this.eu, hash4, 31);
        ClimateData climateData = this.klima;
        return hash5 + (climateData == null ? 0 : climateData.hashCode());
    }

    @Override
    public final String toString() {
        return "City(name="
                + this.name
                + ", match="
                + this.match
                + ", apps="
                + this.apps
                + ", kunde="
                + this.kunde
                + ", eu="
                + this.eu
                + ", klima="
                + this.klima
                + ")";
    }
}
