/*
 * Performs one of six small UI or session actions on a single target object, chosen by kind. The
 * target's runtime type must match kind: 0 a TextView, 1 a WebView, 2 a Dialog, 3 a Context, 4 a
 * FrameLayout, anything else a FocusTarget. A mismatch throws ClassCastException in run().
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import m.Checks;
import uk.brivoto.reiseapps.TripWidget;

public final class ActionTask2 implements Runnable {

    public final int kind;
    public final Object target;

    public ActionTask2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TextView textView = (TextView) this.target;
                // The label is replaced only when EventUtils.cachedFlag is exactly Boolean.TRUE;
                // null or FALSE leaves the text unchanged.
                if (Checks.areEqual(EventUtils.cachedFlag, java.lang.Boolean.TRUE)) {
                    textView.setText(EventUtils.translate("🕒 Zeiten abrufen"));
                }
                return;
            }
            case 1: {
                WebView webView = (WebView) this.target;
                try {
                    // Any exception from destroy is swallowed, so the runnable always completes.
                    webView.destroy();
                } catch (Exception e2) {
                }
                return;
            }
            case 2: {
                Dialog dialog = (Dialog) this.target;
                dialog.dismiss();
                return;
            }
            case 3: {
                Context context = (Context) this.target;
                ApiClient apiClient = ApiClient.INSTANCE;
                Checks.checkNotNull(context);
                // The session flag is set only for a logged-in context, but the widgets are
                // refreshed either way.
                if (ApiClient.isLoggedIn(context)) {
                    apiClient.setSessionFlag(context, true);
                }
                int widgetState = TripWidget.state;
                TripLayouts.updateWidgets(context);
                return;
            }
            case 4: {
                FrameLayout frame = (FrameLayout) this.target;
                // The frame is removed only when its parent is a ViewGroup; a frame with no parent
                // is left as it is.
                ViewGroup parent = frame.getParent() instanceof ViewGroup ? (ViewGroup) frame.getParent() : null;
                if (parent != null) {
                    parent.removeView(frame);
                }
                return;
            }
            default: {
                // Moves accessibility focus to the view.
                (((FocusTarget) this.target).actionView).performAccessibilityAction(64, null);
                return;
            }
        }
    }
}
