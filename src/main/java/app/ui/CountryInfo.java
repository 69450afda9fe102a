/*
 * Value holder for one country's reference data, filled once through the constructor and then
 * compared, hashed and printed over all thirteen fields. Every field is final, but the Lists are
 * stored exactly as passed in, so their contents are shared with the caller.
 */
package app.ui;

import java.util.List;

import m.d_2;
import m.g_2;

public final class CountryInfo {

    public final String drive;

    public final EuStatus eu;

    public final List holidays;

    public final List kunde;

    public final WeatherData klima;

    public final List plugs;

    public final List voltage;

    public final List hz;

    public final List currency;

    public final String tip;

    public final String tipSrc;

    public final List emergency;

    public final List calling;

    /**
     * Parameter order differs from field order; eu and klima may be null, since hashCode allows
     * it, but emergency is dereferenced in hashCode and so must be non-null.
     */
    public CountryInfo(List emergency, List plugs, List voltage, List hz, List currency, String drive, List calling, String tip, String tipSrc, List holidays, EuStatus euStatus, List kunde, WeatherData weatherData) {
        this.emergency = emergency;
        this.plugs = plugs;
        this.voltage = voltage;
        this.hz = hz;
        this.currency = currency;
        this.drive = drive;
        this.calling = calling;
        this.tip = tip;
        this.tipSrc = tipSrc;
        this.holidays = holidays;
        this.eu = euStatus;
        this.kunde = kunde;
        this.klima = weatherData;
    }

    /**
     * Two instances are equal when all thirteen fields match pairwise through g_2.a, checked in
     * constructor order and stopping at the first mismatch.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CountryInfo)) {
            return false;
        }
        CountryInfo countryInfo = (CountryInfo) obj;
        if (!g_2.a(this.emergency, countryInfo.emergency)) {
            return false;
        }
        if (!g_2.a(this.plugs, countryInfo.plugs)) {
            return false;
        }
        if (!g_2.a(this.voltage, countryInfo.voltage)) {
            return false;
        }
        if (!g_2.a(this.hz, countryInfo.hz)) {
            return false;
        }
        if (!g_2.a(this.currency, countryInfo.currency)) {
            return false;
        }
        if (!g_2.a(this.drive, countryInfo.drive)) {
            return false;
        }
        if (!g_2.a(this.calling, countryInfo.calling)) {
            return false;
        }
        if (!g_2.a(this.tip, countryInfo.tip)) {
            return false;
        }
        if (!g_2.a(this.tipSrc, countryInfo.tipSrc)) {
            return false;
        }
        if (!g_2.a(this.holidays, countryInfo.holidays)) {
            return false;
        }
        if (!g_2.a(this.eu, countryInfo.eu)) {
            return false;
        }
        if (!g_2.a(this.kunde, countryInfo.kunde)) {
            return false;
        }
        if (!g_2.a(this.klima, countryInfo.klima)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The hash folds the fields in the same order as equals, with a 31 multiplier between
        // steps; emergency seeds it and throws if null.
        int iHashCombine = d_2.b(this.plugs, this.emergency.hashCode() * 31, 31);
        int iHashCombine2 = d_2.b(this.voltage, iHashCombine, 31);
        int iHashCombine3 = d_2.b(this.hz, iHashCombine2, 31);
        int iHashCombine4 = d_2.a(d_2.b(this.currency, iHashCombine3, 31), 31, this.drive);
        int iHashCombine5 = d_2.a(d_2.a(d_2.b(this.calling, iHashCombine4, 31), 31, this.tip), 31, this.tipSrc);
        int iHashCombine6 = d_2.b(this.holidays, iHashCombine5, 31);
        EuStatus euStatus = this.eu;
        // eu and klima are folded in by hand so null counts as 0; for example an iHashCombine6 of
        // 5 with a null eu gives (5 + 0) * 31 = 155.
        int iHashCombine7 = (iHashCombine6 + (euStatus == null ? 0 : euStatus.hashCode())) * 31;
        int iHashCombine8 = d_2.b(this.kunde, iHashCombine7, 31);
        WeatherData weatherData = this.klima;
        // The last field is added without a trailing multiply, so a null klima returns
        // iHashCombine8 unchanged.
        return iHashCombine8 + (weatherData != null ? weatherData.hashCode() : 0);
    }

    /**
     * Lists print through their own toString, and null fields print as null.
     */
    public final String toString() {
        return "CountryInfo(emergency=" + this.emergency + ", plugs=" + this.plugs + ", voltage=" + this.voltage + ", hz=" + this.hz + ", currency=" + this.currency + ", drive=" + this.drive + ", calling=" + this.calling + ", tip=" + this.tip + ", tipSrc=" + this.tipSrc + ", holidays=" + this.holidays + ", eu=" + this.eu + ", kunde=" + this.kunde + ", klima=" + this.klima + ")";
    }
}
