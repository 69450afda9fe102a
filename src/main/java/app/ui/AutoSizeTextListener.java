/*
 * Refits a text line to its view on every layout change. It measures the text with a copy of the
 * view's Paint at falling sp sizes and posts a TaskRunnable to apply the chosen size only when it
 * differs noticeably from the current one.
 */
package app.ui;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import m.FloatRef;

/** Shrinks the text from 13sp in 0.5sp steps (down to 9sp) until it fits the view's width. */
public final class AutoSizeTextListener implements View.OnLayoutChangeListener {
    public final TextView view;
    public final String text;
    public final HostActivity activity;

    public AutoSizeTextListener(TextView view, String text, HostActivity activity) {
        this.view = view;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View _view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        final TextView view = this.view;
        // Usable width is the new bounds minus horizontal padding, so the text must fit inside the
        // padding.
        final int width = (right - left) - view.getPaddingLeft() - view.getPaddingRight();
        // A copy, so trial sizes never touch the view's own Paint during measuring.
        final Paint p = new Paint(view.getPaint());
        final FloatRef sp = new FloatRef();
        sp.value = 13.0f;
        // The loop stops at 9sp even if the text is still too wide. Example: text that first fits
        // at 11.5sp takes three steps, 13 to 12.5 to 12 to 11.5.
        while (sp.value > 9.0f) {
            p.setTextSize(TypedValue.applyDimension(
                    2, sp.value, this.activity.getResources().getDisplayMetrics()));
            if (p.measureText(this.text) <= width) break;
            sp.value -= 0.5f;
        }
        // Converts the chosen sp to pixels again, because getTextSize reports pixels.
        final float newSp = TypedValue.applyDimension(
                2, sp.value, this.activity.getResources().getDisplayMetrics());
        // Sizes within half a pixel count as equal, so after the chosen size is applied the next
        // layout change posts nothing and no refit loop forms.
        if (Math.abs(view.getTextSize() - newSp) > 0.5f) {
            // The size change is posted instead of applied during the layout callback; the
            // FloatRef carries the chosen sp value.
            view.post(new TaskRunnable(view, sp, 2));
        }
    }
}
