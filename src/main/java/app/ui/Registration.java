/*
 * Immutable value record for a registration entry. copy builds a changed instance: a bit in the
 * mask means that field keeps its old value, and a clear bit uses the argument. equals and
 * hashCode cover all six fields.
 */
package app.ui;

public final class Registration {
    public final String name;
    public final String packageName;
    public final boolean registered;
    public final String account;
    public final String notes;
    public final long updated;

    public Registration(String str, String str2, boolean z, String str3, String str4, long j) {
        m.g_2.e(str3, "account");
        m.g_2.e(str4, "notes");
        this.name = str;
        this.packageName = str2;
        this.registered = z;
        this.account = str3;
        this.notes = str4;
        this.updated = j;
    }

    /**
     * Mask bits: 1 name, 2 packageName, 4 registered, 8 account, 16 notes, 32 updated. Example:
     * mask 36 (4+32) keeps registered and updated and takes the other four from the arguments.
     */
    public static Registration copy(Registration registration, String str, String str2, boolean z, String str3, String str4, long j, int i) {
        if ((i & 1) != 0) {
            str = registration.name;
        }
        if ((i & 2) != 0) {
            str2 = registration.packageName;
        }
        if ((i & 4) != 0) {
            z = registration.registered;
        }
        if ((i & 8) != 0) {
            str3 = registration.account;
        }
        if ((i & 16) != 0) {
            str4 = registration.notes;
        }
        if ((i & 32) != 0) {
            j = registration.updated;
        }
        m.g_2.e(str, "name");
        m.g_2.e(str3, "account");
        m.g_2.e(str4, "notes");
        return new Registration(str, str2, z, str3, str4, j);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Registration)) {
            return false;
        }
        Registration registration = (Registration) obj;
        if (!m.g_2.a(this.name, registration.name) || !m.g_2.a(this.packageName, registration.packageName) || this.registered != registration.registered || !m.g_2.a(this.account, registration.account) || !m.g_2.a(this.notes, registration.notes) || this.updated != registration.updated) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int iHashCode = this.name.hashCode() * 31;
        String str = this.packageName;
        // A null packageName adds 0 to the hash, and the fields are mixed in order with factor 31,
        // matching the fields equals compares.
        return Long.hashCode(this.updated) + m.d_2.a(m.d_2.a((Boolean.hashCode(this.registered) + ((iHashCode + (str == null ? 0 : str.hashCode())) * 31)) * 31, 31, this.account), 31, this.notes);
    }

    @Override
    public final String toString() {
        return "Reg(name=" + this.name + ", pkg=" + this.packageName + ", registered=" + this.registered + ", account=" + this.account + ", notes=" + this.notes + ", updated=" + this.updated + ")";
    }
}
