/*
 * Mirrors each checkbox toggle of a multi-choice dialog into a boolean array shared with whoever
 * passed it in.
 */
package app.ui;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes the array directly, so the array must have at least as many entries as the
        // dialog has items.
        this.checked[which] = isChecked;
    }
}
