/*
 * Groups a dialog content object, its view and its binding in final fields so the three travel
 * together.
 */
package app.ui;

import android.view.View;

public final class DialogHolder {
    public final DialogContent dialog;
    public final View view;
    public final DialogBinding binding;

    public DialogHolder(DialogContent dialog, View view, DialogBinding binding) {
        this.dialog = dialog;
        this.view = view;
        this.binding = binding;
    }
}
