/*
 * Immutable value holder of three strings whose equality, hash and text form all depend on the id,
 * icon and text fields together.
 */
package app.ui;

import arrays.HashUtil;
import arrays.Intrinsics;

public final class AutoCheck {
    public final String id;
    public final String icon;
    public final String text;

    public AutoCheck(String id, String icon, String text) {
        this.id = id;
        this.icon = icon;
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AutoCheck)) return false;
        AutoCheck other = (AutoCheck) o;
        return Intrinsics.areEqual(id, other.id)
                && Intrinsics.areEqual(icon, other.icon)
                && Intrinsics.areEqual(text, other.text);
    }

    @Override
    public int hashCode() {
        // The id and text hash codes are taken directly, so a null id or text throws
        // NullPointerException here even though equals accepts nulls through areEqual.
        int result = HashUtil.combine(id.hashCode() * 31, 31, icon);
        return text.hashCode() + result;
    }

    @Override
    public String toString() {
        return "AutoCheck(id=" + id + ", icon=" + icon + ", text=" + text + ")";
    }
}
