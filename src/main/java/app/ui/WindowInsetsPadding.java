/*
 * Pads a view by the window insets, with the stored kind choosing which insets count. Kinds 0, 2
 * and 3 use system bars, keyboard and display cutout together. Kind 1 leaves out the keyboard.
 * These four kinds return CONSUMED so child views get no insets of their own. The default kind
 * pads by the system bars, uses the taller of system bar and keyboard for the bottom, and returns
 * the insets unchanged so children still receive them.
 */
package app.ui;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsPadding implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public WindowInsetsPadding(int kind) {
        this.kind = kind;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(v, "v");
                Intrinsics.checkNotNullParameter(windowInsets, "ins");
                // Combining the type masks gives, on each side, the largest inset of the included
                // types.
                Insets insets2 = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                Intrinsics.checkNotNullExpressionValue(insets2, "getInsets(...)");
                v.setPadding(insets2.left, insets2.top, insets2.right, insets2.bottom);
                return WindowInsets.CONSUMED;
            case 1:
                Intrinsics.checkNotNullParameter(v, "v");
                Intrinsics.checkNotNullParameter(windowInsets, "ins");
                // Without the keyboard type, an open keyboard does not change the bottom padding.
                Insets insets3 = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Intrinsics.checkNotNullExpressionValue(insets3, "getInsets(...)");
                v.setPadding(insets3.left, insets3.top, insets3.right, insets3.bottom);
                return WindowInsets.CONSUMED;
            case 2:
                Intrinsics.checkNotNullParameter(v, "v");
                Intrinsics.checkNotNullParameter(windowInsets, "ins");
                Insets insets4 = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                Intrinsics.checkNotNullExpressionValue(insets4, "getInsets(...)");
                v.setPadding(insets4.left, insets4.top, insets4.right, insets4.bottom);
                return WindowInsets.CONSUMED;
            case 3:
                Intrinsics.checkNotNullParameter(v, "v");
                Intrinsics.checkNotNullParameter(windowInsets, "ins");
                Insets insets5 = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                Intrinsics.checkNotNullExpressionValue(insets5, "getInsets(...)");
                v.setPadding(insets5.left, insets5.top, insets5.right, insets5.bottom);
                return WindowInsets.CONSUMED;
            default:
                Intrinsics.checkNotNullParameter(v, "v");
                Intrinsics.checkNotNullParameter(windowInsets, "insets");
                Insets sys = windowInsets.getInsets(WindowInsets.Type.systemBars());
                Intrinsics.checkNotNullExpressionValue(sys, "getInsets(...)");
                Insets ime = windowInsets.getInsets(WindowInsets.Type.ime());
                Intrinsics.checkNotNullExpressionValue(ime, "getInsets(...)");
                // Bottom is the larger of the two: with a 48 px navigation bar and an 800 px
                // keyboard the padding is 800 px, and with the keyboard closed it is 48 px.
                v.setPadding(sys.left, sys.top, sys.right, Math.max(sys.bottom, ime.bottom));
                // Returning the insets unconsumed lets them reach child views.
                return windowInsets;
        }
    }
}
