/*
 * On a dialog button click, builds a BackgroundTask2 of kind 2 from the stored activity, name,
 * dialog and shared ObjectRef and queues it on the shared network executor. The click handler
 * returns at once, and the task runs on a pool thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.ThreadPoolExecutor;

import arrays.ObjectRef;

/** Startet nach der Bestaetigung im Dialog die Hintergrundaufgabe im Netzwerk-Executor. */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String name;
    public final ObjectRef state;

    public DialogConfirmListener(AlertDialog dialog, String name, ObjectRef state, MainActivity activity) {
        this.activity = activity;
        this.name = name;
        this.dialog = dialog;
        this.state = state;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int p) {
        MainActivity ctx = this.activity;
        // getClass() throws a NullPointerException when activity is null, so that case fails here,
        // before anything is queued.
        ctx.getClass();
        ThreadPoolExecutor networkExecutor = BackgroundExecutors.networkExecutor;
        BackgroundTask2 bgAction = new BackgroundTask2(ctx, this.name, this.dialog, this.state, 2);
        ThreadPoolExecutor threadPool2 = networkExecutor;
        threadPool2.execute(bgAction);
    }
}
