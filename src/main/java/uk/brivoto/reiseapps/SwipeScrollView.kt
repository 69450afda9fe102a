/*
 * A ScrollView that also detects sideways flings. Every touch goes to a gesture detector before
 * normal scrolling. A fling that moves more than 60 dp, and mostly sideways, calls onSwipe with +1
 * when leftward and -1 when rightward.
 */
package uk.brivoto.reiseapps

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ScrollView

class SwipeScrollView(ctx: Context, private val onSwipe: (Int) -> Unit) : ScrollView(ctx) {
    private val minDist = 60 * ctx.resources.displayMetrics.density
    private val detector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            e1 ?: return false
            val dx = e2.x - e1.x; val dy = e2.y - e1.y
            // At density 2, dx -150 px and dy 80 px pass (150 > 120, 150 > 120), giving +1.
            if (kotlin.math.abs(dx) > minDist && kotlin.math.abs(dx) > 1.5f * kotlin.math.abs(dy)) {
                onSwipe(if (dx < 0) +1 else -1); return true
            }
            return false
        }
    })
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        detector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}
