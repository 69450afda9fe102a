/*
 * Detects horizontal flings for a SwipeScrollView and reports them through the view's swipe
 * listener.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import arrays.Intrinsics;

public final class SwipeListener extends GestureDetector.SimpleOnGestureListener {
    public final SwipeScrollView swipeView;

    public SwipeListener(SwipeScrollView swiper) {
        this.swipeView = swiper;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // Returns true on touch-down, because GestureDetector delivers a later fling only if the
        // down event was accepted.
        Intrinsics.checkNotNullParameter(e, "e");
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        Intrinsics.checkNotNullParameter(e2, "e2");
        // The start event can be null, and without it no distance can be measured.
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // A swipe must move more than the threshold sideways and more than 1.5 times its vertical
        // travel. Example: dx -200, dy 100, threshold 180 gives 200 > 180 and 200 > 150, so it
        // counts.
        if (Math.abs(dx) <= this.swipeView.swipeThreshold || Math.abs(dx) <= Math.abs(dy) * 1.5f) {
            return false;
        }
        // Leftward movement (negative dx) reports 1; rightward movement reports -1.
        Integer direction = dx < 0.0f ? 1 : -1;
        this.swipeView.swipeListener.onSwipe(direction);
        return true;
    }
}
