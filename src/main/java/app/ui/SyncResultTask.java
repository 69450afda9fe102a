/*
 * Two-stage sync runnable. Mode 1 calls AccountSync.instance.sync and posts a mode 0 instance
 * carrying the returned boolean to the activity's main handler. Mode 0 then re-renders and runs
 * the optional callback.
 */
package app.ui;

import callbacks.ActionCallback;

public final class SyncResultTask implements Runnable {
    public final int mode;
    public final boolean force;
    public final MainActivity activity;
    public final ActionCallback callback;

    /**
     * Activity-first parameter order selects mode 1; boolean-first order selects mode 0.
     */
    public SyncResultTask(MainActivity mainActivity, boolean isForced, ActionCallback refresh) {
        this.mode = 1;
        this.activity = mainActivity;
        this.force = isForced;
        this.callback = refresh;
    }

    public SyncResultTask(boolean isForced, MainActivity mainActivity, ActionCallback refresh) {
        this.mode = 0;
        this.force = isForced;
        this.activity = mainActivity;
        this.callback = refresh;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // In mode 0, force holds the sync result, so the screen is redrawn only when sync
                // returned true and the activity is initialized. The callback runs either way when
                // it is non-null.
                if (this.force && this.activity.initialized) {
                    AppUtils.renderScreen(this.activity, null);
                }
                ActionCallback actionCallback = this.callback;
                if (actionCallback != null) {
                    actionCallback.run();
                    return;
                }
                return;
            default:
                MainActivity activity = this.activity;
                boolean result = AccountSync.instance.sync(activity, this.force);
                activity.mainHandler.post(new SyncResultTask(result, activity, this.callback));
                return;
        }
    }
}
