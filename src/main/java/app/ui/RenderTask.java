package app.ui;

import arrays.IntHolder;
import arrays.Intrinsics;
import arrays.ObjectHolder;

import core.Unit;

import functions.ActionCallback;

/** Setzt den gewählten Index und stößt das Rendern erneut an. */
public final class RenderTask implements ActionCallback {
    public final IntHolder indexRef;
    public final int index;
    public final ObjectHolder taskRef;

    public RenderTask(IntHolder indexRef, int index, ObjectHolder taskRef) {
        this.indexRef = indexRef;
        this.index = index;
        this.taskRef = taskRef;
    }

    @Override
    public Object invoke() {
        // The index is set before rendering so the render callback sees the new selection.
        indexRef.value = index;
        ActionCallback t = (ActionCallback) taskRef.value;
        // Throws if the render callback has not been stored yet, rather than silently skipping the
        // redraw.
        if (t == null) Intrinsics.throwUninitializedPropertyAccessException("render");
        t.invoke();
        return Unit.INSTANCE;
    }
}
