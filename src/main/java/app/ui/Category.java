/*
 * Value type for a category with an id, a name and an optional icon. equals compares all three
 * fields, hashCode folds id and name with multiplier 31 and then adds the icon's hash, and
 * toString prints all three.
 */
package app.ui;

import m.Checks;
import m.ViewUtils;

public final class Category {
    public final String id;
    public final String name;
    public final String icon;

    public Category(String id, String name, String icon) {
        // id and name must be non-null; icon is stored without a check.
        Checks.checkNotNullParameter(id, "id");
        Checks.checkNotNullParameter(name, "name");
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
        if (!Checks.areEqual(id, other.id)) {
            return false;
        }
        if (!Checks.areEqual(name, other.name)) {
            return false;
        }
        if (!Checks.areEqual(icon, other.icon)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // id's hash times 31 is combined with name through hashStep, and icon's hash is then added
        // without a final multiply.
        int result = ViewUtils.hashStep(id.hashCode() * 31, 31, name);
        return icon.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Category(id=" + id + ", name=" + name + ", icon=" + icon + ")";
    }
}
