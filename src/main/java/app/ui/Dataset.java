/*
 * Immutable value record bundling a version string with category, country and pride lists and a
 * region reference set. Equality and hashing both use all five fields, so two instances built from
 * equal contents compare equal and hash alike.
 */
package app.ui;

import java.util.List;
import java.util.Set;

import arrays.HashUtil;
import arrays.Intrinsics;

public final class Dataset {
    public final String version;
    public final List categories;
    public final List countries;
    public final List prides;
    public final Set regionRef;

    public Dataset(String version, List categories, List countries, List prides, Set regionRef) {
        this.version = version;
        this.categories = categories;
        this.countries = countries;
        this.prides = prides;
        this.regionRef = regionRef;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Dataset)) {
            return false;
        }
        Dataset dataset = (Dataset) other;
        // Fields are compared in declaration order through Intrinsics.areEqual, and the method
        // returns false at the first mismatch.
        if (!Intrinsics.areEqual(this.version, dataset.version)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.categories, dataset.categories)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.countries, dataset.countries)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.prides, dataset.prides)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.regionRef, dataset.regionRef)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // hashCode is called directly on version and regionRef, so both must be non-null to hash.
        // The three lists go through HashUtil.mixHash in the order categories, countries, prides,
        // each step taking the previous result.
        int i = this.version.hashCode() * 31;
        int result = HashUtil.mixHash(this.categories, i, 31);
        result = HashUtil.mixHash(this.countries, result, 31);
        result = HashUtil.mixHash(this.prides, result, 31);
        return this.regionRef.hashCode() + result;
    }

    @Override
    public String toString() {
        return "Dataset(version=" + this.version + ", categories=" + this.categories + ", countries=" + this.countries + ", prides=" + this.prides + ", regionRef=" + this.regionRef + ")";
    }
}
