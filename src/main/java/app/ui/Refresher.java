/*
 * Task that forwards execution to another Task stored in a shared Holder, so the target can be
 * assigned after this object is created. Both kinds behave identically. The holder's value must be
 * set before execute(), or the missing "refresh" is reported as an uninitialized property. The
 * result is always Unit.INSTANCE, never the inner task's result.
 */
package app.ui;

import a.Unit;
import l.Task;
import m.Checks;
import m.Holder;

/**
 * Refresh callback.
 */
public final class Refresher implements Task {

    public final int kind;
    public final Holder holder;

    public Refresher(Holder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0: {
                Object refresh = this.holder.value;
                if (refresh == null) {
                    Checks.throwUninitializedProperty("refresh");
                    throw null;
                }
                ((Task) refresh).execute();
                Object unit = Unit.INSTANCE;
                return unit;
            }
            default: {
                Object refresh = this.holder.value;
                if (refresh == null) {
                    Checks.throwUninitializedProperty("refresh");
                    throw null;
                }
                ((Task) refresh).execute();
                Object unit = Unit.INSTANCE;
                return unit;
            }
        }
    }
}
