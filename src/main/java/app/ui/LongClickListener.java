/*
 * Long-press handler that opens EventHelper.showHideDialog on the activity with the stored text,
 * for any kind. It returns true so the long press is consumed.
 */
package app.ui;

import android.view.View;

public final class LongClickListener implements View.OnLongClickListener {

    public final int kind;
    public final MainActivity host;
    public final String text;

    public LongClickListener(MainActivity mainActivity, String text, int kind) {
        this.kind = kind;
        this.host = mainActivity;
        this.text = text;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (this.kind) {
            case 0:
                EventHelper.showHideDialog(this.host, this.text);
                return true;
            default:
                EventHelper.showHideDialog(this.host, this.text);
                return true;
        }
    }
}
