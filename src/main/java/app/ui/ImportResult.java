/*
 * Immutable value holding the result of an import: how many entries matched, how many were
 * updated, and a list of entries left unmatched. Equality, hashing and the string form cover all
 * three fields.
 */
package app.ui;

import java.util.ArrayList;

public final class ImportResult {
    public final int matched;
    public final int updated;

    public final ArrayList unmatched;

    public ImportResult(int i, int i2, ArrayList arrayList) {
        this.matched = i;
        this.updated = i2;
        this.unmatched = arrayList;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImportResult)) {
            return false;
        }
        ImportResult importReport = (ImportResult) obj;
        return this.matched == importReport.matched && this.updated == importReport.updated && this.unmatched.equals(importReport.unmatched);
    }

    @Override
    public final int hashCode() {
        // The fields are combined with multiplier 31. For example, matched 1, updated 2 and an
        // empty ArrayList (hash 1) give (2 + 1*31)*31 + 1 = 1024.
        return this.unmatched.hashCode() + ((Integer.hashCode(this.updated) + (Integer.hashCode(this.matched) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ImportResult(matched=" + this.matched + ", updated=" + this.updated + ", unmatched=" + this.unmatched + ')';
    }
}
