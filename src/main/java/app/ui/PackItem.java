/*
 * Pack-list entry with a text and a done flag, both mutable, and both used for equality and
 * hashing.
 */
package app.ui;

public final class PackItem {

    /**
     * Changing text or done while the item sits in a hash-based collection leaves it under a stale
     * hash, so lookups miss it.
     */
    public String text;
    public boolean done;

    public PackItem(String text, boolean done) {
        this.text = text;
        this.done = done;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PackItem)) {
            return false;
        } else {
            PackItem item = (PackItem) other;
            if (!m.g_2.a(this.text, item.text)) {
                return false;
            }

            return this.done == item.done;
        }
    }

    @Override
    public final int hashCode() {
        // text must be non-null here, or hashing throws.
        int textHash = this.text.hashCode();
        return Boolean.hashCode(this.done) + textHash * 31;
    }

    @Override
    public final String toString() {
        return "PackItem(text=" + this.text + ", done=" + this.done + ")";
    }
}
