/*
 * Immutable value holding a place's climate series together with its coordinates, place name,
 * query and state. Equality and hash cover all nine fields, so two instances built from equal
 * lists and strings compare equal. toString prints every field under short German labels.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

// Climate data of a place: highs, lows, precipitation and rain times.
public final class ClimateData {
    /**
     * Typed Object but always set from the constructor's List arguments.
     */
    public final Object highs;
    public final Object lows;
    public final ArrayList precipitation;
    public final ArrayList rainTimes;
    public final double latitude;
    public final double longitude;
    public final String place;
    public final String query;
    public final String state;

    public ClimateData(List highs, List lows, ArrayList precipitation, ArrayList rainTimes,
            double latitude, double longitude, String place, String query, String state) {
        this.highs = highs;
        this.lows = lows;
        this.precipitation = precipitation;
        this.rainTimes = rainTimes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.place = place;
        this.query = query;
        this.state = state;
    }

    /**
     * Every field is dereferenced directly, so a null field makes equals throw
     * NullPointerException instead of returning false.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ClimateData)) return false;
        ClimateData other = (ClimateData) o;
        Object highsValue = other.highs;
        if (!this.highs.equals(highsValue)) return false;
        if (!this.lows.equals(other.lows)) return false;
        if (!this.precipitation.equals(other.precipitation)) return false;
        if (!this.rainTimes.equals(other.rainTimes)) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode and keeps equals and hashCode consistent.
        if (Double.compare(this.latitude, other.latitude) != 0) return false;
        if (Double.compare(this.longitude, other.longitude) != 0) return false;
        if (!this.place.equals(other.place)) return false;
        if (!this.query.equals(other.query)) return false;
        if (!this.state.equals(other.state)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step adds the next field's hash and multiplies by 31, in field order; m.d_2.a
        // carries the chain through place and query, and the state hash is added last without a
        // multiply.
        int hash = this.highs.hashCode() * 31;
        int hash1 = (this.lows.hashCode() + hash) * 31;
        int hash2 = (this.precipitation.hashCode() + hash1) * 31;
        int hash3 = (this.rainTimes.hashCode() + hash2) * 31;
        int hash4 = (Double.hashCode(this.latitude) + hash3) * 31;
        int hash5 = m.d_2.a(m.d_2.a((Double.hashCode(this.longitude) + hash4) * 31, 31, this.place), 31, this.query);
        return this.state.hashCode() + hash5;
    }

    @Override
    public final String toString() {
        return "Klima(hi=" + this.highs + ", lo=" + this.lows + ", mm=" + this.precipitation + ", rt=" + this.rainTimes + ", lat=" + this.latitude + ", lon=" + this.longitude + ", ort=" + this.place + ", q=" + this.query + ", st=" + this.state + ")";
    }
}
