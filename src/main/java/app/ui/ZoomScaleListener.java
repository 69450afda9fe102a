/*
 * Turns pinch gestures into GlobeView zoom changes by multiplying the view's current zoom by each
 * scale step.
 */
package app.ui;

import android.view.ScaleGestureDetector;

import kotlin.jvm.internal.Intrinsics;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
   public final GlobeView zoomHolder;

   public ZoomScaleListener(GlobeView zoomHolder) {
      this.zoomHolder = zoomHolder;
   }

   public final boolean onScale(ScaleGestureDetector detector) {
      Intrinsics.checkNotNullParameter(detector, "d");
      GlobeView view = this.zoomHolder;
      // Factors compound across events: at zoom 2, a step with a factor of 1.5 gives 3.
      float zoom = view.getZoom();
      // Zoom is kept between 1x and 8x.
      view.setZoom(a.d_2.d(detector.getScaleFactor() * zoom, 1.0F, 8.0F));
      // Returning true marks the event as handled, so the detector measures the next factor from
      // this point instead of accumulating it.
      return true;
   }
}
