/*
 * Cleans up when a dialog closes. It clears the shared flag, then removes every pending callback
 * and message from the handler, since a null token matches all of them. It destroys the WebView
 * last, so nothing queued runs against a destroyed view.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.WebView;

import kotlin.jvm.internal.Ref;

/** Gibt beim Schliessen des Dialogs die WebView frei. */
public final class WebViewDismissListener implements DialogInterface.OnDismissListener {
    public final Ref.BooleanRef flag;
    public final Handler handler;
    public final WebView webView;

    public WebViewDismissListener(Ref.BooleanRef flag, Handler handler, WebView webView) {
        this.flag = flag;
        this.handler = handler;
        this.webView = webView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        flag.element = false;
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
    }
}
