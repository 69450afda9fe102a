/*
 * Installs the positive button's click handler once the dialog is shown, since
 * AlertDialog.getButton returns null before that. Setting the listener on the button itself also
 * replaces the default handler that would dismiss the dialog, leaving that decision to
 * PositiveClickListener.
 */
package app.ui;

public final class DialogShowListener implements android.content.DialogInterface.OnShowListener {
    public final android.app.AlertDialog dialog;

    public final String title;

    public final java.util.HashMap choices;

    public final java.util.LinkedHashMap options;

    public final HostActivity activity;

    public final PlanItem source;

    public final Trip filter;

    public DialogShowListener(android.app.AlertDialog dialog, String title, java.util.HashMap choices, java.util.LinkedHashMap options, HostActivity activity, PlanItem source, Trip filter) {
        super();
        this.dialog = dialog;
        this.title = title;
        this.choices = choices;
        this.options = options;
        this.activity = activity;
        this.source = source;
        this.filter = filter;
    }

    @Override
    public final void onShow(android.content.DialogInterface dialog) {
        // -1 is DialogInterface.BUTTON_POSITIVE.
        this.dialog.getButton(-1).setOnClickListener(new PositiveClickListener(this.dialog, this.title, this.choices, this.options, this.activity, this.source, this.filter));
    }
}
