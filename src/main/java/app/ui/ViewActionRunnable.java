/*
 * Runs one small UI action on a payload chosen by mode. Mode 0 dismisses a Dialog. Mode 1 syncs
 * the account when logged in and then updates the widgets for a Context. Mode 2 detaches a
 * FrameLayout from its parent. Any other mode requests an accessibility action on a TourOverlay's
 * text view. WebBridge.zu posts mode 0 through runOnUiThread.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import arrays.Intrinsics;
import uk.brivoto.reiseapps.TripWidget;

public final class ViewActionRunnable implements Runnable {
    public final int mode;
    public final Object payload;

    public ViewActionRunnable(int i, Object obj) {
        this.mode = i;
        this.payload = obj;
    }

    @Override
    public final void run() {
        ViewGroup viewGroup = null;
        Object obj = this.payload;
        switch (this.mode) {
            case 0:
                ((Dialog) this.payload).dismiss();
                return;
            case 1:
                AccountSync accountSync = AccountSync.instance;
                Context context = (Context) obj;
                // The payload must be a non-null Context; checkNotNull throws otherwise.
                Intrinsics.checkNotNull(context);
                if (AccountSync.isLoggedIn(context)) {
                    accountSync.sync(context, true);
                }
                // touches the widget class before the widgets are refreshed
                int widgetMode = TripWidget.MODE;
                // Widgets are updated whether or not a sync was started.
                ViewFactory.updateWidgets(context);
                return;
            case 2:
                FrameLayout frameLayout = (FrameLayout) this.payload;
                ViewParent parent = frameLayout.getParent();
                // When the parent is not a ViewGroup, or there is none, the layout stays where it
                // is.
                if (parent instanceof ViewGroup) {
                    viewGroup = (ViewGroup)parent;
                }
                if (viewGroup != null) {
                    viewGroup.removeView(frameLayout);
                    return;
                }
                return;
            default:
                ((TourOverlay) this.payload).textView.performAccessibilityAction(64, null);
        }
    }
}
