/*
 * Forwards every global layout pass to the host's refresh, so refresh may run many times per
 * screen.
 */
package app.ui;

import android.view.ViewTreeObserver;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LayoutHost host;

    public LayoutListener(LayoutHost layoutHost) {
        this.host = layoutHost;
    }

    @Override
    public final void onGlobalLayout() {
        this.host.refresh();
    }
}
