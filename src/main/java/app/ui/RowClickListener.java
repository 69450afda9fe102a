/*
 * Click listener that, for any kind value, forwards its stored layout, key and activity to
 * EventHelper.toggleExpanded.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

public final class RowClickListener implements View.OnClickListener {
    /**
     * Only selects a branch in onClick; case 0 and every other value reach the same call.
     */
    public final int kind;
    public final String key;
    public final MainActivity activity;
    public final LinearLayout layout;

    /**
     * The parameter order (kind, layout, key, activity) differs from the field order, so callers
     * must pass arguments in this order.
     */
    public RowClickListener(int kind, LinearLayout layout, String key, MainActivity activity) {
        this.kind = kind;
        this.key = key;
        this.activity = activity;
        this.layout = layout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Both kinds toggle the same row
        switch (this.kind) {
            case 0:
                EventHelper.toggleExpanded(this.layout, this.key, this.activity);
                return;
            default:
                EventHelper.toggleExpanded(this.layout, this.key, this.activity);
                return;
        }
    }
}
