/*
 * Global focus listener that acts only while it is the instance stored in AppUtils.cache. A stale
 * instance just unregisters itself. The current one, once focus moves to anything that is not an
 * EditText, unregisters, clears AppUtils.cache and posts a DelayedTask built with 10 to the
 * owner's mainHandler.
 */
package app.ui;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

public final class FocusDismissListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final MainActivity owner;

    public FocusDismissListener(MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        FocusDismissListener listener = AppUtils.cache;
        MainActivity owner = this.owner;
        ViewTreeObserver observer;
        if (listener != this) {
            observer = owner.getContainer().getViewTreeObserver();
            // ViewTreeObserver throws IllegalStateException once it is no longer alive, hence the
            // check before removal.
            if (observer.isAlive()) {
                observer.removeOnGlobalFocusChangeListener(this);
            }
        }
        else if (!(newFocus instanceof EditText)) {
            observer = owner.getContainer().getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalFocusChangeListener(this);
            }

            // Clearing the cache sends any later focus event that reaches this instance down the
            // stale branch.
            AppUtils.cache = null;
            Handler handler = owner.mainHandler;

            MainActivity target = owner;
            handler.post(new DelayedTask(target, 10));
        }
    }
}
