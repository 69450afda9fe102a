/*
 * One-shot pre-draw listener that scrolls a ScrollView to a stored vertical offset just before the
 * next draw.
 */
package app.ui;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public final class ScrollOnPreDraw implements ViewTreeObserver.OnPreDrawListener {

    public final ViewGroup scrollView;
    public final int scrollY;

    public ScrollOnPreDraw(ViewGroup scrollView, int scrollY) {
        this.scrollView = scrollView;
        this.scrollY = scrollY;
    }

    @Override
    public final boolean onPreDraw() {
        ScrollView view = (ScrollView) this.scrollView;
        // Removing itself on the first call makes the scroll happen once; returning true lets this
        // frame draw.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        view.scrollTo(0, this.scrollY);
        return true;
    }
}
