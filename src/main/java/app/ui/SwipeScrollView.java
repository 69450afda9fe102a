/*
 * Adds horizontal swipe detection to a ScrollView while keeping its normal vertical scrolling.
 * Every touch event is given to a GestureDetector with a SwipeListener before the usual dispatch.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import arrays.Intrinsics;

public final class SwipeScrollView extends ScrollView {
    public final GestureDetector gestureDetector;
    public final ShareIntentBuilder swipeListener;
    public final float swipeThreshold;

    public SwipeScrollView(MainActivity ctx, ShareIntentBuilder listener) {
        super(ctx);
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        this.swipeListener = listener;
        // Threshold of 60 dp in pixels; at density 2.0 it is 120 px.
        this.swipeThreshold = 60 * ctx.getResources().getDisplayMetrics().density;
        this.gestureDetector = new GestureDetector(ctx, new SwipeListener(this));
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        // The detector's result is ignored and the event is always passed on, so a swipe never
        // stops the normal scrolling.
        this.gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

}
