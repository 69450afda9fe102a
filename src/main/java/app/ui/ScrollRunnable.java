/*
 * Runnable that scrolls the stored ScrollView to the saved vertical offset, with the horizontal
 * position at zero.
 */
package app.ui;

import android.widget.ScrollView;

public final class ScrollRunnable implements Runnable {
    public final ScrollView scrollView;
    public final int scrollY;

    public ScrollRunnable(ScrollView scrollView, int scrollY) {
        this.scrollView = scrollView;
        this.scrollY = scrollY;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.scrollY);
    }
}
