/*
 * Destroys the held WebView as soon as the owning dialog is dismissed, so the view must not be
 * used after that point. Every kind value reaches the same destroy call, and kind changes nothing
 * in the outcome.
 */
package app.ui;

import android.content.DialogInterface;
import android.webkit.WebView;

/**
 * Destroys the WebView when the dialog is dismissed.
 */
public final class WebViewReleaser implements DialogInterface.OnDismissListener {
    public final int kind;
    public final WebView view;

    public WebViewReleaser(WebView webView, int kind) {
        this.kind = kind;
        this.view = webView;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                this.view.destroy();
                return;
            case 1:
                this.view.destroy();
                return;
            default:
                this.view.destroy();
                return;
        }
    }
}
