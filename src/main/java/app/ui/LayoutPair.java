/*
 * Holds a FrameLayout together with a LinearLayout, both set once and never checked for null.
 */
package app.ui;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class LayoutPair {
    public final FrameLayout frame;
    public final LinearLayout content;

    public LayoutPair(FrameLayout frame, LinearLayout content) {
        this.frame = frame;
        this.content = content;
    }
}
