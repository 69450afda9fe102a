/*
 * Animation listener that invalidates the LoadingAnimationView on every frame update of the
 * animator. This makes the view redraw once per frame while the animation runs.
 */
package app.ui;

import android.animation.ValueAnimator;

public final class InvalidateOnAnimationUpdate implements ValueAnimator.AnimatorUpdateListener {

    public final LoadingAnimationView view;

    public InvalidateOnAnimationUpdate(LoadingAnimationView loadingAnimationView) {
        this.view = loadingAnimationView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        m.g_2.e(valueAnimator, "it");
        this.view.invalidate();
    }
}
