/*
 * Click handler that resets a screen's shared state to defaults and then re-runs its render
 * function. The Ref holders are shared with the code that built the screen, so values written here
 * are what the next render reads.
 */
package app.ui;

import android.view.View;

import arrays.BooleanRef;
import arrays.IntRef;
import arrays.Intrinsics;
import arrays.ObjectRef;
import functions.Function0;

public final class RenderClickListener implements View.OnClickListener {
    public final IntRef $tripStart;
    public final ObjectRef $region;
    public final MainActivity $this_openTab;
    public final IntRef $y;
    public final ObjectRef $q;
    public final ObjectRef $u;
    public final BooleanRef $inList;
    public final ObjectRef $render;

    public RenderClickListener(IntRef tripStart, ObjectRef region, MainActivity mainActivity, IntRef y, ObjectRef q, ObjectRef u, BooleanRef inList, ObjectRef render) {
        this.$tripStart = tripStart;
        this.$region = region;
        this.$this_openTab = mainActivity;
        this.$y = y;
        this.$q = q;
        this.$u = u;
        this.$inList = inList;
        this.$render = render;
    }

    @Override
    public final void onClick(View it) {
        this.$tripStart.element = 0;
        this.$region.element = EventHelper.regionKey(this.$this_openTab);
        this.$y.element = 0;
        this.$q.element = "";
        this.$u.element = "km";
        this.$inList.element = false;
        Object render = this.$render.element;
        // render must be assigned before any click. A still-null holder throws an
        // uninitialized-property exception instead of a NullPointerException.
        if (render == null) {
            Intrinsics.throwUninitializedPropertyAccessException("render");
            throw null;
        }
        ((Function0) render).invoke();
    }
}
