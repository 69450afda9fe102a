/*
 * Gives views a rounded-rectangle outline covering their full bounds, with a corner radius of 24 %
 * of the width; a view 100 px wide gets 24 px corners.
 */
package app.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import kotlin.jvm.internal.Intrinsics;

public final class RoundedOutlineProvider extends ViewOutlineProvider {
    @Override
    public final void getOutline(View view, Outline o) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(o, "o");
        o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getWidth() * 0.24f);
    }
}
