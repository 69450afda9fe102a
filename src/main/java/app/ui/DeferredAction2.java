/*
 * Runs one of three actions on an AppEntry, picked by the field code. Code 0 opens the entry's
 * url, code 1 calls AppUtils.openInStore, and any other value calls openAppLink with false.
 */
package app.ui;

import base.Unit;
import functions.ActionCallback;

public final class DeferredAction2 implements ActionCallback {
    public final HostActivity host;
    public final int field;
    public final AppEntry target;

    public DeferredAction2(HostActivity host, AppEntry target, int field) {
        this.field = field;
        this.host = host;
        this.target = target;
    }

    @Override
    public Object execute() {
        switch (this.field) {
            case 0:
                EventHelper.openLink(this.host, this.target.url);
                return Unit.INSTANCE;
            case 1:
                AppUtils.openInStore(this.host, this.target);
                return Unit.INSTANCE;
            default:
                EventHelper.openAppLink(this.host, this.target, false);
                return Unit.INSTANCE;
        }
    }
}
