/*
 * Runs the onMoved callback of a LookupTables view, read when run rather than when constructed.
 * Both mode branches behave the same.
 */
package app.ui;

public final class NotifyMovedRunnable implements Runnable {
    public final int mode;

    public final LookupTables view;

    public NotifyMovedRunnable(LookupTables lookupTables, int i) {
        this.mode = i;
        this.view = lookupTables;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                l.a_2 onMoved = ((LookupTables) this.view).getOnMoved();
                // With no callback set, nothing happens.
                if (onMoved != null) {
                    onMoved.b();
                }
                break;
            }
            default: {
                l.a_2 onMoved2 = ((LookupTables) this.view).getOnMoved();
                if (onMoved2 != null) {
                    onMoved2.b();
                }
                break;
            }
        }
    }
}
