/*
 * One-shot pre-draw listener that scrolls a ScrollView so a descendant view sits 8dp below its top
 * edge. The position is measured at draw time, after layout has placed the views.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public final class ScrollToChildOnDraw implements ViewTreeObserver.OnPreDrawListener {

    public final ViewGroup container;
    public final View target;
    public final MainActivity owner;

    public ScrollToChildOnDraw(ViewGroup container, View target, MainActivity owner) {
        this.container = container;
        this.target = target;
        this.owner = owner;
    }

    @Override
    public final boolean onPreDraw() {
        ViewGroup group = this.container;
        ScrollView scrollView = (ScrollView) group;
        scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
        int offset = 0;

        // Sum the child's top offsets up to the scroll container
        View view = this.target;
        // getTop is relative to the direct parent, so tops are summed up the chain: a target at 40
        // inside a child at 100 gives 140. If container is never reached, the walk stops where the
        // parent is not a View.
        while (view != null && view != group) {
            offset += view.getTop();
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                view = (View) parent;
            } else {
                view = null;
            }
        }

        // The 8dp margin is subtracted and the result clamped at 0, so targets near the top scroll
        // to 0.
        scrollView.scrollTo(0, Math.max(0, offset - AppUtils.dpToPx(this.owner, 8)));
        return true;
    }
}
