/*
 * Holds a stop with a required code, start and end and a nullable city. Equality, hash and text
 * form are all built from those four fields.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class Stop {

    public final String code;

    public final String city;

    /**
     * Changing start or end changes equals and hashCode, so a Stop must not be changed while it is
     * a key in a hash-based collection.
     */
    public String start;

    public String end;

    public Stop(String code, String city, String start, String end) {
        // city is the only field allowed to be null. It is left out of these checks and counts as
        // 0 in hashCode.
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(start, "start");
        Intrinsics.checkNotNullParameter(end, "end");
        this.code = code;
        this.city = city;
        this.start = start;
        this.end = end;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Stop)) return false;
        Stop stop = (Stop) other;
        if (!Intrinsics.areEqual(this.code, stop.code)) return false;
        if (!Intrinsics.areEqual(this.city, stop.city)) return false;
        if (!Intrinsics.areEqual(this.start, stop.start)) return false;
        if (!Intrinsics.areEqual(this.end, stop.end)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes ((code*31 + city)*31 + start)*31 + end. With every field hash equal to 1 this
        // gives ((31+1)*31+1)*31+1 = 30784.
        int result = this.code.hashCode() * 31;
        int combined = ((result + (this.city == null ? 0 : this.city.hashCode())) * 31 + this.start.hashCode()) * 31;
        return this.end.hashCode() + combined;
    }

    @Override
    public final String toString() {
        String str = this.start;
        String str2 = this.end;
        return "Stop(code=" + this.code + ", city=" + this.city + ", start=" + str + ", end=" + str2 + ")";
    }
}
