/*
 * Captures a permission request's code, permissions and grant results, and when invoked forwards
 * them unchanged to the activity's onRequestPermissionsResult, returning Unit.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PermissionResultCallback implements Function0 {
    public final HostActivity activity;
    public final int requestCode;
    public final String[] permissions;
    public final int[] grantResults;

    /**
     * Keeps the arrays by reference, so later changes to them show up at invoke.
     */
    public PermissionResultCallback(HostActivity h, int req, String[] perm, int[] res) {
        this.activity = h;
        this.requestCode = req;
        this.permissions = perm;
        this.grantResults = res;
    }

    @Override
    public final Object invoke() {
        this.activity.onRequestPermissionsResult(this.requestCode, this.permissions, this.grantResults);
        return Unit.INSTANCE;
    }
}
