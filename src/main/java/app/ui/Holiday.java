/*
 * Immutable holiday record with a date, a name, a second name in en and a regional flag. Equality,
 * hashing and the text form all cover the four fields.
 */
package app.ui;

import arrays.HashUtil;
import arrays.Intrinsics;

public final class Holiday {
    public final boolean regional;
    public final String date;
    public final String en;
    public final String name;

    public Holiday(String date, String name, String en, boolean regional) {
        this.date = date;
        this.name = name;
        this.en = en;
        this.regional = regional;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Holiday)) {
            return false;
        }
        Holiday holiday = (Holiday) other;
        if (!Intrinsics.areEqual(this.date, holiday.date)
                || !Intrinsics.areEqual(this.name, holiday.name)
                || !Intrinsics.areEqual(this.en, holiday.en)) {
            return false;
        }
        return this.regional == holiday.regional;
    }

    /**
     * Built from the same four fields that equals compares, so equal holidays hash alike.
     */
    public final int hashCode() {
        return Boolean.hashCode(this.regional)
                + HashUtil.combine(
                        HashUtil.combine(this.date.hashCode() * 31, 31, this.name), 31, this.en);
    }

    public final String toString() {
        return "Holiday(date=" + this.date + ", name=" + this.name + ", en=" + this.en
                + ", regional=" + this.regional + ")";
    }
}
