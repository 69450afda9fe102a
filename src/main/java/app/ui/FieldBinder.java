/*
 * Captures the activity, flag, container and holder once; bind then passes them, with each chip's
 * text, selection, action and color, to EventHelper.addChipButton.
 */
package app.ui;

import android.widget.LinearLayout;

public final class FieldBinder {
    public final MainActivity activity;
    public final boolean flag;
    public final LinearLayout container;
    public final m.l_2 holder;

    public FieldBinder(MainActivity activity, boolean invertColors2, LinearLayout ll, m.l_2 counter) {
        this.activity = activity;
        flag = invertColors2;
        container = ll;
        holder = counter;
    }

    public final void bind(String text, Boolean selected, PlaceMenuAction action, l.a_2 color) {
        // Unboxing throws NullPointerException if selected is null.
        boolean isSelected = selected;
        EventHelper.addChipButton(activity, flag, container, holder, text, isSelected, action, color);
    }
}
