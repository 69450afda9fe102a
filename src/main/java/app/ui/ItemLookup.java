/*
 * Adapts a list of Pride entries and a map from country code to text to the b.t_2 interface: a()
 * iterates the list and b() gives the text for one entry. Both modes behave the same.
 */
package app.ui;

import b.t_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class ItemLookup implements t_2 {
    public final int mode;
    public final ArrayList items;
    public final HashMap keyByCode;

    public ItemLookup(ArrayList arrayList, HashMap hashMap, int i) {
        this.mode = i;
        this.items = arrayList;
        this.keyByCode = hashMap;
    }

    @Override // b.t_2
    public final Iterator a() {
        // Mode 0 and every other mode return the same iterator over items.
        switch (this.mode) {
            case 0:
                return ((ArrayList) this.items).iterator();
            default:
                return this.items.iterator();
        }
    }

    @Override // b.t_2
    public final String b(Object obj) {
        switch (this.mode) {
            case 0:
                // The entry must be a Pride. Its countryCode is looked up in keyByCode, and an
                // unknown code gives "" instead of null.
                String str = (String) this.keyByCode.get(((Pride) obj).countryCode);
                return str == null ? "" : str;
            default:
                String str2 = (String) this.keyByCode.get(((Pride) obj).countryCode);
                return str2 == null ? "" : str2;
        }
    }
}
