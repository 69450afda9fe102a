/*
 * Dialog listener for sharing choices on a trip, with behavior fixed by constructor. In kind 0,
 * item 0 runs the "lesen" action with the shared code and any other choice stops sharing. In kind
 * 1, item 0 runs "planen" when a code is present and otherwise starts background work of kind 14
 * with the trip's shared info. Item 1 always starts that work, item 2 asks for confirmation before
 * ending joint planning, and other values do nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import m.ViewUtils;
import u.StringUtils;

public final class ConfirmClickHandler implements DialogInterface.OnClickListener {

    public final int kind;
    public final HostActivity activity;
    public final Trip group;
    public final SharedInfo sharedInfo;

    public ConfirmClickHandler(HostActivity activity, Trip group, SharedInfo sharedInfo) {
        this.kind = 0;
        this.activity = activity;
        this.group = group;
        this.sharedInfo = sharedInfo;
    }

    public ConfirmClickHandler(SharedInfo sharedInfo, HostActivity activity, Trip group) {
        this.kind = 1;
        this.sharedInfo = sharedInfo;
        this.activity = activity;
        this.group = group;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (this.kind) {
            case 0: {
                HostActivity activity = this.activity;
                Trip group = this.group;
                if (which == 0) {
                    // The code comes from the sharedInfo given to the constructor, not from
                    // group.shared.
                    SharingActions.runAction("lesen", this.sharedInfo.code, activity, group);
                } else {
                    // Every value other than 0, including the negative dialog button constants,
                    // stops sharing with false.
                    SharingActions.stopSharing(activity, group, false);
                }
                return;
            }
            default: {
                Trip group = this.group;
                HostActivity activity = this.activity;
                if (which == 0) {
                    // A blank code falls through to the same background work that item 1 starts.
                    if (!StringUtils.isBlank(this.sharedInfo.code)) {
                        SharingActions.runAction("planen", this.sharedInfo.code, activity, group);
                    } else {
                        SharedInfo shared = group.shared;
                        // Without group.shared there is nothing to send, so the click is ignored.
                        if (shared != null) {
                            Context applicationContext = activity.getApplicationContext();
                            // The work gets the application context, so it does not use the
                            // activity as its context.
                            Background.executor.execute(new BackgroundWork(applicationContext, shared, activity, group, 14));
                        }
                    }
                } else if (which != 1) {
                    if (which == 2) {
                        // Confirmation step: the positive button runs TripOptionsListener kind 6
                        // on the trip, and a cancel button is added as the negative choice.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setTitle(EventUtils.translate("Gemeinsames Planen beenden?"))
                                .setMessage(EventUtils.translate("Die Mitreisenden behalten ihre Kopie, Änderungen gleichen sich aber nicht mehr ab."))
                                .setPositiveButton(EventUtils.translate("Beenden"), new TripOptionsListener(activity, group, 6));
                        ViewUtils.addNegativeButton("Abbrechen", new Object[0], builder, null);
                    }
                } else {
                    SharedInfo shared = group.shared;
                    if (shared != null) {
                        Context applicationContext = activity.getApplicationContext();
                        Background.executor.execute(new BackgroundWork(applicationContext, shared, activity, group, 14));
                    }
                }
                return;
            }
        }
    }
}
