/*
 * Function0 that forwards execution to another Function0 stored in a shared Ref.ObjectRef, so the
 * target can be assigned after this object is created. Both kinds behave identically. The holder's
 * element must be set before invoke(), or the missing "refresh" is reported as an uninitialized property. The
 * result is always Unit.INSTANCE, never the inner task's result.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Refresh callback.
 */
public final class Refresher implements Function0 {

    public final int kind;
    public final Ref.ObjectRef holder;

    public Refresher(Ref.ObjectRef holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                Object refresh = this.holder.element;
                if (refresh == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("refresh");
                    throw null;
                }
                ((Function0) refresh).invoke();
                Object unit = Unit.INSTANCE;
                return unit;
            }
            default: {
                Object refresh = this.holder.element;
                if (refresh == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("refresh");
                    throw null;
                }
                ((Function0) refresh).invoke();
                Object unit = Unit.INSTANCE;
                return unit;
            }
        }
    }
}
