/*
 * When the dialog is dismissed, clears the shared flag, removes the tick runnable from the
 * activity's main handler and unregisters the LifecycleCallbacks that restart it, so the tick
 * stops for good. The flag, the tick holder and the callbacks are the same objects that
 * LifecycleCallbacks uses.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Handler;

import arrays.BooleanFlag;
import arrays.Intrinsics;
import arrays.ObjectHolder;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final BooleanFlag flag;
    public final MainActivity activity;
    public final ObjectHolder tick;
    public final LifecycleCallbacks lifecycleCallbacks;

    public DialogDismissListener(BooleanFlag booleanFlag, MainActivity mainActivity, ObjectHolder objectHolder, LifecycleCallbacks lifecycleCallbacks) {
        this.flag = booleanFlag;
        this.activity = mainActivity;
        this.tick = objectHolder;
        this.lifecycleCallbacks = lifecycleCallbacks;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.flag.value = false;
        MainActivity mainActivity = this.activity;
        Handler handler = mainActivity.mainHandler;
        Object object = this.tick.value;
        // The tick holder must be filled by the time the dialog is dismissed; an empty holder
        // throws here instead of passing null to removeCallbacks.
        if (object == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tick");
            object = null;
        }
        handler.removeCallbacks((Runnable) object);
        mainActivity.unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }
}
