/*
 * Two-argument function that unboxes both arguments as Boolean and wraps them with the owner into
 * a new PresenterState. Each call yields a fresh object, and a null or non-Boolean argument fails
 * the cast.
 */
package app.ui;

import l.Function2;

// Builds a PresenterState for the owner from two flags.
public final class BooleanPairFactory implements Function2 {
    public final PrideEvent owner;
    public final int kind;

    public BooleanPairFactory(PrideEvent owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                return new PresenterState(owner, ((Boolean) obj).booleanValue(), ((Boolean) obj2).booleanValue());
            default:
                return new PresenterState(owner, ((Boolean) obj).booleanValue(), ((Boolean) obj2).booleanValue());
        }
    }
}
