/*
 * Wraps a two-argument callback that unboxes both arguments from Boolean and builds a new
 * FlaggedResult from them and the stored Pride.
 */
package app.ui;

import functions.BiCallback;

public final class BoolPairFactory implements BiCallback {
    public final int field;
    public final Pride memory;

    public BoolPairFactory(Pride memory, int field) {
        this.field = field;
        this.memory = memory;
    }

    @Override
    public Object apply(Object left, Object right) {
        // Both arguments must be non-null Boolean values, or these casts throw.
        boolean leftFlag = ((Boolean) left).booleanValue();
        boolean rightFlag = ((Boolean) right).booleanValue();
        switch (this.field) {
            case 0:
                return new FlaggedResult(this.memory, leftFlag, rightFlag);
            default:
                return new FlaggedResult(this.memory, leftFlag, rightFlag);
        }
    }
}
