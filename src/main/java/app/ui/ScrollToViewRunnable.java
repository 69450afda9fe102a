/*
 * Scrolls the ScrollView that is the layout's direct parent so the input sits 8 dp below its top
 * edge. Mode 0 jumps there and any other mode animates. Nothing happens when the parent is not a
 * ScrollView.
 */
package app.ui;

import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class ScrollToViewRunnable implements Runnable {
    public final int mode;
    public final LinearLayout layout;
    public final EditText input;
    public final MainActivity activity;

    public ScrollToViewRunnable(LinearLayout linearLayout, EditText editText, MainActivity mainActivity, int i) {
        this.mode = i;
        this.layout = linearLayout;
        this.input = editText;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        ViewParent parent;
        switch (this.mode) {
            case 0:
                parent = this.layout.getParent();
                ScrollView scrollView = parent instanceof ScrollView ? (ScrollView)parent : null;
                if (scrollView != null) {
                    // The target is the input's top minus 8 dp in pixels, never below 0. For
                    // example, a top of 10 px with 8 dp equal to 24 px gives 0.
                    scrollView.scrollTo(0, Math.max(0, this.input.getTop() - ViewFactory.dpToPx(this.activity, 8)));
                    return;
                }
                return;
            default:
                parent = this.layout.getParent();
                ScrollView scrollView2 = parent instanceof ScrollView ? (ScrollView)parent : null;
                if (scrollView2 != null) {
                    // Same target as mode 0, reached by an animated scroll; FocusScrollListener
                    // uses this mode.
                    scrollView2.smoothScrollTo(0, Math.max(0, this.input.getTop() - ViewFactory.dpToPx(this.activity, 8)));
                }
        }
    }
}
