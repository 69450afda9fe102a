/*
 * Callback that rebuilds a dialog's result list through AppUtils.populateResults and then returns
 * the scroll view to the offset it had before.
 */
package app.ui;

import core.Unit;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import arrays.ObjectHolder;
import java.util.HashSet;
import java.util.List;
import functions.ActionCallback;
import functions.BiCallback;

public final class ScrollRestoreTask implements ActionCallback {
    public final Dialog dialog;
    public final LinearLayout container;
    public final ScrollView scrollView;
    public final List items;
    public final HashSet keys;
    public final BiCallback listener;
    public final MainActivity context;
    public final ObjectHolder renderTop;
    public final ObjectHolder renderBottom;

    public ScrollRestoreTask(Dialog dialog, LinearLayout container, ScrollView sv, HashSet keys, List items,
                             BiCallback listener, ObjectHolder renderTop, ObjectHolder renderBottom, MainActivity context) {
        this.scrollView = sv;
        this.container = container;
        this.renderTop = renderTop;
        this.items = items;
        this.context = context;
        this.keys = keys;
        this.renderBottom = renderBottom;
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public final Object onMoved() {
        ScrollView sv = this.scrollView;
        // The offset is read before rebuilding, because replacing the container's children can
        // move it. Restoring is posted to the ScrollView so it runs after this call, once the new
        // content is in place. Unit.INSTANCE is returned only to fit the ActionCallback signature.
        int savedYPos = sv.getScrollY();
        AppUtils.populateResults(this.container, this.renderTop, this.items, this.context, this.keys,
                this.renderBottom, this.dialog, this.listener);
        sv.post(new ScrollRunnable(sv, savedYPos));
        return Unit.INSTANCE;
    }
}
