/*
 * TextHandler that turns submitted text into an option button by forwarding to
 * EventUtils.addOptionButton, together with the activity, flag, layout and callback captured at
 * construction. The fields are loosely typed, but submitText casts them to HostActivity,
 * LinearLayout and CallbackRef, so a mismatched construction fails on the first call.
 */
package app.ui;

import android.widget.LinearLayout;

import java.io.Serializable;

import l.Task;
import l.TextHandler;
import m.CallbackRef;
import m.Checks;

public final class TextSubmitter implements TextHandler {

    public final Object activity;
    public final boolean flag;
    public final Object layout;
    public final Serializable callback;

    public TextSubmitter(Object activity, boolean flag, Object layout, Serializable callback) {
        this.activity = activity;
        this.flag = flag;
        this.layout = layout;
        this.callback = callback;
    }

    public final void submitText(String str, Boolean bool, Options options, Task job) {
        // Unboxing a null bool throws NullPointerException before the text null check is reached.
        boolean booleanValue = bool;
        Checks.checkNotNullParameter(str, "text");
        LinearLayout linearLayout = (LinearLayout) this.layout;
        CallbackRef callbackRef = (CallbackRef) this.callback;
        EventUtils.addOptionButton((HostActivity) this.activity, this.flag, linearLayout, callbackRef, str, booleanValue, options, job);
    }
}
