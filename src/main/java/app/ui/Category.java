/*
 * Value type for a category with an id, a name and an optional icon. equals compares all three
 * fields, hashCode folds id and name with multiplier 31 and then adds the icon's hash, and
 * toString prints all three.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class Category {
    public final String id;
    public final String name;
    public final String icon;

    public Category(String id, String name, String icon) {
        // id and name must be non-null; icon is stored without a check.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Category)) {
            return false;
        }
        Category other = (Category) o;
        // Field order here (id, name, icon) matches the hash order below, which keeps equal
        // objects at equal hashes.
        if (!Intrinsics.areEqual(id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(icon, other.icon)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // id's hash times 31 is combined with name's hash and multiplied by 31, and icon's hash is
        // then added without a final multiply.
        int result = (id.hashCode() * 31 + name.hashCode()) * 31;
        return (icon == null ? 0 : icon.hashCode()) + result;
    }

    @Override
    public final String toString() {
        return "Category(id=" + id + ", name=" + name + ", icon=" + icon + ")";
    }
}
