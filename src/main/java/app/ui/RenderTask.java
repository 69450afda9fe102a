/*
 * Callback that stores a chosen index in a shared int holder and then reruns a render action kept
 * in a shared object holder. Both holders belong to whoever created the task, so the render action
 * must be placed in taskRef before invoke runs.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/** Setzt den gewählten Index und stößt das Rendern erneut an. */
public final class RenderTask implements Function0 {
    public final Ref.IntRef indexRef;
    public final int index;
    public final Ref.ObjectRef taskRef;

    public RenderTask(Ref.IntRef indexRef, int index, Ref.ObjectRef taskRef) {
        this.indexRef = indexRef;
        this.index = index;
        this.taskRef = taskRef;
    }

    @Override
    public Object invoke() {
        // The index is written first so that the render started on the next lines already sees the
        // new selection.
        indexRef.element = index;
        Function0 t = (Function0) taskRef.element;
        // If the holder is still empty, this call throws and names the missing property "render".
        if (t == null) Intrinsics.throwUninitializedPropertyAccessException("render");
        t.invoke();
        return Unit.INSTANCE;
    }
}
