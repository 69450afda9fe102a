/*
 * Callback for selection controls that share two Ref holders: one keeps the current selection and
 * one the render function that redraws the view. Kind 0 always writes its value. Other kinds
 * toggle: with "a" selected, tapping "a" gives "" and tapping "b" gives "b". Both kinds then call
 * render.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class FieldUpdater implements Function0 {
    public final int kind;
    /**
     * Shared with the other updaters of the same control, so a write here is what the next render
     * reads.
     */
    public final Ref.ObjectRef holder;
    public final String value;
    /**
     * Read only when invoke runs, not at construction, so render can be assigned after the
     * updaters are created.
     */
    public final Ref.ObjectRef renderTarget;

    public FieldUpdater(Ref.ObjectRef holder, String value, Ref.ObjectRef renderTarget, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.value = value;
        this.renderTarget = renderTarget;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.holder.element = this.value;
                Object obj = this.renderTarget.element;
                // The render callback must be set before this runs. If it is still null,
                // Intrinsics.throwUninitializedPropertyAccessException is called and a throw follows.
                if (obj != null) {
                    ((Function0) obj).invoke();
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("render");
                throw null;
            default:
                Ref.ObjectRef current = this.holder;
                // Selecting the already selected value clears it
                current.element = Intrinsics.areEqual(current.element, this.value) ? "" : this.value;
                Object obj2 = this.renderTarget.element;
                if (obj2 != null) {
                    ((Function0) obj2).invoke();
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("render");
                throw null;
        }
    }
}
