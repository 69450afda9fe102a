/*
 * Value object of type, text and source strings, compared field by field with m.g_2.a and printed
 * as KundeItem.
 */
package app.ui;

public final class CustomerItem {
    public final String type;
    public final String text;
    public final String source;

    public CustomerItem(String art, String text, String source) {
        this.type = art;
        this.text = text;
        this.source = source;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomerItem)) {
            return false;
        }
        CustomerItem kundeItem = (CustomerItem)obj;
        if (!m.g_2.a(this.type, kundeItem.type)) {
            return false;
        }
        if (!m.g_2.a(this.text, kundeItem.text)) {
            return false;
        }
        if (!m.g_2.a(this.source, kundeItem.source)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on source and type directly, so those two must be non-null; text goes
        // through m.d_2.a in the 31-multiplier chain.
        return this.source.hashCode() + m.d_2.a(this.type.hashCode() * 31, 31, this.text);
    }

    @Override
    public final String toString() {
        return "KundeItem(art=" + this.type + ", text=" + this.text + ", src=" + this.source + ")";
    }
}
