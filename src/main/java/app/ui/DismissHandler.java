/*
 * When its dialog is dismissed, clears the shared boolean flag, drops the handler's pending work
 * and destroys the WebView, in that order.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.WebView;

import kotlin.jvm.internal.Ref;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final Ref.BooleanRef flag;
    public final Handler handler;
    public final WebView webView;

    public DismissHandler(Ref.BooleanRef flag, Handler handler, WebView webView) {
        this.flag = flag;
        this.handler = handler;
        this.webView = webView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.flag.element = false;
        // A null token makes removeCallbacksAndMessages drop every queued callback and message on
        // this Handler, so none of them runs after the WebView below is destroyed.
        this.handler.removeCallbacksAndMessages(null);
        this.webView.destroy();
    }
}
