package app.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.WebView;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final m.j_2 flag;
    public final Handler handler;
    public final WebView webView;

    public DismissHandler(m.j_2 flag, Handler handler, WebView webView) {
        this.flag = flag;
        this.handler = handler;
        this.webView = webView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.flag.a = false;
        // Pending callbacks are removed before the WebView is destroyed, so none of them can run
        // against the destroyed view.
        this.handler.removeCallbacksAndMessages(null);
        this.webView.destroy();
    }
}
