/*
 * Supplies items to iterate and a grouping key for each one under the b.t_2 contract. Kind 0 and
 * any other kind read Pride.category, while kind 1 calls Place.category().
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;

// Source items and the grouping key of each item, depending on kind.
public final class ListSource implements b.t_2 {
    public final int kind;
    public final Iterable items;

    public ListSource(Iterable items, int kind) {
        this.kind = kind;
        this.items = items;
    }

    @Override
    public final Iterator a() {
        switch (kind) {
            case 0: {
                // Kinds 0 and 1 require an ArrayList and fail here with ClassCastException for any
                // other Iterable; the default kind accepts any Iterable.
                ArrayList route = (ArrayList)this.items;
                return route.iterator();
            }
            case 1: {
                ArrayList jets = (ArrayList)this.items;
                return jets.iterator();
            }
            default: {
                return this.items.iterator();
            }
        }
    }

    @Override
    public final String b(Object item) {
        switch (kind) {
            case 0: {
                Pride pride = (Pride)item;
                return pride.category;
            }
            case 1: {
                Place place = (Place)item;
                return place.category();
            }
            default: {
                Pride pride = (Pride)item;
                return pride.category;
            }
        }
    }
}
