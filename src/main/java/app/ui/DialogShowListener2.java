/*
 * Once the dialog is shown, hands its positive button to an EntrySaveListener built from the same
 * dialog, title, value maps, activity, plan item and trip held here.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final HashMap values;
    public final PlanItem owner;
    public final String title;
    public final MainActivity callbacks;
    public final Trip sink;
    public final LinkedHashMap orderedValues;
    /**
     * Every argument is stored unchanged, only to be passed on when the dialog shows.
     */
    public DialogShowListener2(AlertDialog dialog, String title, HashMap values, LinkedHashMap orderedValues, MainActivity callbacks, PlanItem owner, Trip sink) {
        this.dialog = dialog;
        this.values = values;
        this.owner = owner;
        this.title = title;
        this.callbacks = callbacks;
        this.sink = sink;
        this.orderedValues = orderedValues;
    }
    /**
     * Runs after the dialog appears, when getButton can return the button; called earlier it would
     * return null.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // -1 is the positive button
        View b = dialog.getButton(-1);
        // Setting the listener directly replaces the dialog's own click handling, so a tap no
        // longer closes the dialog by itself.
        b.setOnClickListener(new EntrySaveListener(dialog, title, values, orderedValues, callbacks, owner, sink));
    }
}
