package app.ui;

import android.view.View;

import callbacks.ActionCallback;

/**
 * Every kind just invokes the action and ignores the clicked view. Kind only tells instances
 * apart.
 */
public final class InvokeClickListener implements View.OnClickListener {
    public final int kind;
    public final ActionCallback action;

    public InvokeClickListener(ActionCallback actionCallback, int kind) {
        this.kind = kind;
        this.action = actionCallback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return;
            case 1:
                this.action.invoke();
                return;
            case 2:
                this.action.invoke();
                return;
            case 3:
                this.action.invoke();
                return;
            case 4:
                this.action.invoke();
                return;
            case 5:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
