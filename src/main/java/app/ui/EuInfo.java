/*
 * Immutable value holder for a country's EU-related attributes (EU, Schengen, euro and EEA status
 * plus notes), with equality, hashing and a string form that all cover every field.
 */
package app.ui;

import java.util.List;

public final class EuInfo {
    public final String eu;
    public final String schengen;
    public final String schengenFull;
    public final String euro;
    public final String euroCash;
    public final boolean eea;
    public final String euLeft;
    /**
     * Typed Object but filled from the constructor's List, so equality compares notes through
     * List.equals.
     */
    public final Object notes;

    public EuInfo(String eu, String schengen, String schengenFull, String euro, String euroCash, boolean eea, String euLeft, List notes) {
        this.eu = eu;
        this.schengen = schengen;
        this.schengenFull = schengenFull;
        this.euro = euro;
        this.euroCash = euroCash;
        this.eea = eea;
        this.euLeft = euLeft;
        this.notes = notes;
    }

    /**
     * Compares field by field, calling equals on this instance's values, so every String field and
     * notes must be non-null or a NullPointerException is thrown.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EuInfo)) {
            return false;
        }
        EuInfo euInfo = (EuInfo) obj;
        String otherEu = euInfo.eu;
        if (!this.eu.equals(otherEu)) {
            return false;
        }
        if (!this.schengen.equals(euInfo.schengen)) {
            return false;
        }
        if (!this.schengenFull.equals(euInfo.schengenFull)) {
            return false;
        }
        if (!this.euro.equals(euInfo.euro)) {
            return false;
        }
        if (!this.euroCash.equals(euInfo.euroCash)) {
            return false;
        }
        if (this.eea != euInfo.eea) {
            return false;
        }
        if (!this.euLeft.equals(euInfo.euLeft)) {
            return false;
        }
        if (!this.notes.equals(euInfo.notes)) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same eight fields as equals in a multiply-by-31 chain, so equal objects get
     * equal hashes; it has the same non-null requirement as equals.
     */
    public final int hashCode() {
        int result = this.eu.hashCode();
        result = result * 31 + this.schengen.hashCode();
        result = result * 31 + this.schengenFull.hashCode();
        result = result * 31 + this.euro.hashCode();
        result = result * 31 + this.euroCash.hashCode();
        result = result * 31 + Boolean.hashCode(this.eea);
        result = result * 31 + this.euLeft.hashCode();
        return result * 31 + this.notes.hashCode();
    }

    /**
     * Lists all fields in declaration order.
     */
    public final String toString() {
        return "EuInfo(eu=" + this.eu + ", schengen=" + this.schengen + ", schengenFull=" + this.schengenFull + ", euro=" + this.euro + ", euroCash=" + this.euroCash + ", eea=" + this.eea + ", euLeft=" + this.euLeft + ", notes=" + this.notes + ")";
    }
}
