/*
 * A one-argument predicate that returns true for strings not in the stored set, so it can filter
 * out members of the set. Both kinds behave the same.
 */
package app.ui;

import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class NotInSetPredicate implements Function1 {
    public final int kind;
    public final Set set;

    public NotInSetPredicate(Set set, int kind) {
        this.kind = kind;
        this.set = set;
    }

    @Override
    public final Object invoke(Object p1) {
        String it = (String) p1;
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(!this.set.contains(it));
            default:
                return Boolean.valueOf(!this.set.contains(it));
        }
    }
}
