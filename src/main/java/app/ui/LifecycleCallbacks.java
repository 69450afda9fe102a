/*
 * Ties a tick runnable, kept in a shared ObjectHolder and posted through the activity's main
 * handler, to one MainActivity being started or stopped. Started sets flag, removes any queued
 * copy of the tick and runs it at once. Stopped clears flag and removes the queued tick. Destroyed
 * clears flag2 and removes it as well. Events for any other activity are ignored. Every tick
 * access throws if the holder is still empty, so it must be filled before these events arrive.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import arrays.BooleanFlag;
import arrays.Intrinsics;
import arrays.ObjectHolder;

public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final MainActivity activity;
    public final BooleanFlag flag;
    public final ObjectHolder tick;
    public final BooleanFlag flag2;

    public LifecycleCallbacks(MainActivity mainActivity, BooleanFlag booleanFlag, ObjectHolder objectHolder, BooleanFlag booleanFlag2) {
        this.activity = mainActivity;
        this.flag = booleanFlag;
        this.tick = objectHolder;
        this.flag2 = booleanFlag2;
    }

    /**
     * The created, paused, resumed and save-state events only check their arguments; the tick
     * follows started and stopped, not resumed and paused.
     */
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
        MainActivity mainActivity = this.activity;
        // The identity comparison ensures that only the tracked MainActivity instance affects the
        // tick.
        if (activity == mainActivity) {
            this.flag2.value = false;
            Handler handler = mainActivity.mainHandler;
            Object object = this.tick.value;
            if (object == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tick");
                object = null;
            }
            handler.removeCallbacks((Runnable) object);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "a");
        Intrinsics.checkNotNullParameter(bundle, "b");
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
        MainActivity mainActivity = this.activity;
        if (activity != mainActivity) {
            return;
        }
        this.flag.value = true;
        Handler handler = mainActivity.mainHandler;
        ObjectHolder tick = this.tick;
        Object tick2 = tick.value;
        if (tick2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tick");
            tick2 = null;
        }
        // Removing the queued copy first means an earlier post does not run in addition to this
        // immediate run.
        handler.removeCallbacks((Runnable) tick2);
        Object tick3 = tick.value;
        if (tick3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tick");
            tick3 = null;
        }
        ((Runnable) tick3).run();
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
        MainActivity mainActivity = this.activity;
        if (activity != mainActivity) {
            return;
        }
        // While the activity is stopped no tick runs: the queued one is dropped, and
        // onActivityStarted runs it again.
        this.flag.value = false;
        Handler handler = mainActivity.mainHandler;
        Object object = this.tick.value;
        if (object == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tick");
            object = null;
        }
        handler.removeCallbacks((Runnable) object);
    }
}
