/*
 * Immutable value for one country entry, compared, hashed and printed over all ten fields. equals
 * and hashCode use the same fields, so two entries with identical data match in sets and maps. The
 * two-argument constructor builds a catch-all entry around a given name and app list: code "ALL",
 * a globe flag, an empty city list, empty strings for the text fields and no info.
 */
package app.ui;

import java.util.List;

import collections.EmptyList;
import runtime.Checks;
import runtime.ViewUtils;

public final class Country {
    public final String code;
    public final String name;
    public final String flag;
    public final List apps;
    public final List cities;
    public final String note;
    public final String checked;
    public final String lgbtqNote;
    public final String continent;
    public final CityInfo info;

    /**
     * Only code, flag, note, checked, lgbtqNote and cont are checked here. code must be non-null
     * in any case, because hashCode calls code.hashCode() directly.
     */
    public Country(String code, String name, String flag, List apps, List cities, String note, String checked, String lgbtqNote, String cont, CityInfo info) {
        Checks.requireParam(code, "code");
        Checks.requireParam(flag, "flag");
        Checks.requireParam(note, "note");
        Checks.requireParam(checked, "checked");
        Checks.requireParam(lgbtqNote, "lgbtqNote");
        Checks.requireParam(cont, "cont");
        this.code = code;
        this.name = name;
        this.flag = flag;
        this.apps = apps;
        this.cities = cities;
        this.note = note;
        this.checked = checked;
        this.lgbtqNote = lgbtqNote;
        this.continent = cont;
        this.info = info;
    }

    public Country(String name, List apps) {
        this("ALL", name, "🌐", apps, EmptyList.INSTANCE, "", "", "", "", null);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Country)) {
            return false;
        }
        Country otherCountry = (Country) other;
        String codeOther = otherCountry.code;
        if (!Checks.areEqual(this.code, codeOther)) {
            return false;
        }
        String nameOther = otherCountry.name;
        if (!Checks.areEqual(this.name, nameOther)) {
            return false;
        }
        String flagOther = otherCountry.flag;
        if (!Checks.areEqual(this.flag, flagOther)) {
            return false;
        }
        List appsOther = otherCountry.apps;
        if (!Checks.areEqual(this.apps, appsOther)) {
            return false;
        }
        List citiesOther = otherCountry.cities;
        if (!Checks.areEqual(this.cities, citiesOther)) {
            return false;
        }
        String noteOther = otherCountry.note;
        if (!Checks.areEqual(this.note, noteOther)) {
            return false;
        }
        String checkedOther = otherCountry.checked;
        if (!Checks.areEqual(this.checked, checkedOther)) {
            return false;
        }
        String lgbtqOther = otherCountry.lgbtqNote;
        if (!Checks.areEqual(this.lgbtqNote, lgbtqOther)) {
            return false;
        }
        String contOther = otherCountry.continent;
        if (!Checks.areEqual(this.continent, contOther)) {
            return false;
        }
        CityInfo infoOther = otherCountry.info;
        if (!Checks.areEqual(this.info, infoOther)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in with multiplier 31, in the same order as equals, starting from the
        // hash of code; info is added last and counts as 0 when null.
        int head = ViewUtils.mixString(ViewUtils.mixString(this.code.hashCode() * 31, 31, this.name), 31, this.flag);
        int withApps = ViewUtils.mixList(this.apps, head, 31);
        int withRest = ViewUtils.mixString(ViewUtils.mixString(ViewUtils.mixString(ViewUtils.mixString(ViewUtils.mixList(this.cities, withApps, 31), 31, this.note), 31, this.checked), 31, this.lgbtqNote), 31, this.continent);
        CityInfo cityInfo = this.info;
        return withRest + (cityInfo == null ? 0 : cityInfo.hashCode());
    }

    @Override
    public final String toString() {
        // The continent field is printed under the label "cont", the constructor's parameter name.
        StringBuilder append = new StringBuilder("Country(code=").append(this.code).append(", name=").append(this.name).append(", flag=").append(this.flag).append(", apps=").append(this.apps).append(", cities=");
        return append.toString() + this.cities + ", note=" + this.note + ", checked=" + this.checked + ", lgbtqNote=" + this.lgbtqNote + ", cont=" + this.continent + ", info=" + this.info + ")";
    }
}
