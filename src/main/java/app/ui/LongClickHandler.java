/*
 * Forwards a long click to a task and always reports the click as consumed. Kind 0 calls the Task
 * directly; any other kind requires target to be a LongAction.
 */
package app.ui;

import android.view.View;

import l.Task;

public final class LongClickHandler implements View.OnLongClickListener {
    public final int kind;
    public final Task target;

    public LongClickHandler(Task target, int kind) { this.kind = kind; this.target = target; }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0:
                target.call();
                return true;
            default:
                LongAction action = (LongAction) target;
                action.call();
                return true;
        }
    }
}
