/*
 * Long-press handler that copies its text through TripLayouts.copyText; both kinds do the same
 * thing.
 */
package app.ui;

import android.view.View;

public final class TextLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final AppContext app;
    public final String text;

    public TextLongClickListener(AppContext ctx, String data, int kind) {
        this.kind = kind;
        this.app = ctx;
        this.text = data;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Returning true marks the long press as consumed, so Android does not also deliver a
        // click for it.
        switch (this.kind) {
            case 0:
                TripLayouts.copyText(this.app, this.text);
                return true;
            default:
                TripLayouts.copyText(this.app, this.text);
                return true;
        }
    }
}
