/*
 * Forwards a view click to the object stored as target, with the stored kind choosing its type and
 * method. The clicked view itself is ignored.
 */
package app.ui;

import android.view.View;
import android.widget.Switch;

public final class DelegatingClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DelegatingClickListener(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((MapDialogTask) this.target).execute();
                return;
            case 1:
                ((MenuAction) this.target).invoke();
                return;
            case 2:
                ((Switch) this.target).toggle();
                return;
            default:
                ((StateAction) this.target).run();
                return;
        }
    }
}
