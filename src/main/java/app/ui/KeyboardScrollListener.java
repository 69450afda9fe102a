/*
 * On each layout pass, compares the ScrollView's height with the last height kept in a shared
 * IntRef. When the view has become shorter while an EditText inside the layout has focus, it posts
 * a scroll to the end.
 */
package app.ui;

import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import kotlin.jvm.internal.Ref;

public final class KeyboardScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ScrollView scrollView;
    public final Ref.IntRef lastHeight;
    public final LinearLayout layout;

    public KeyboardScrollListener(ScrollView scrollView, Ref.IntRef intHolder, LinearLayout linearLayout) {
        this.scrollView = scrollView;
        this.lastHeight = intHolder;
        this.layout = linearLayout;
    }

    @Override
    public final void onGlobalLayout() {
        int height = this.scrollView.getHeight();
        int previous = this.lastHeight.element;
        // A stored height of 0 means there was no earlier pass, so the first layout never scrolls.
        // For example, 1800 then 1100 px with a field focused scrolls; 1100 then 1800 px does not.
        if (previous != 0 && height < previous && this.layout.findFocus() instanceof EditText) {
            this.scrollView.post(new ScrollToEndRunnable(this.scrollView, 0));
        }
        // The height is stored on every pass, including when it grows, so the next shrink is
        // measured from the latest height.
        this.lastHeight.element = height;
    }
}
