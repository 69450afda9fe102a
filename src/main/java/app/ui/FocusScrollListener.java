/*
 * When the input gains focus, waits 250 ms and then smooth-scrolls the enclosing ScrollView
 * through ScrollToViewRunnable mode 1, so the input sits 8 dp below the top.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class FocusScrollListener implements View.OnFocusChangeListener {
    public final EditText input;
    public final LinearLayout layout;
    public final MainActivity activity;

    public FocusScrollListener(EditText editText, LinearLayout linearLayout, MainActivity mainActivity) {
        this.input = editText;
        this.layout = linearLayout;
        this.activity = mainActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Because of the delay, the input's position is read 250 ms after focus and not at the
            // moment focus arrives.
            this.input.postDelayed(new ScrollToViewRunnable(this.layout, this.input, this.activity, 1), 250L);
        }
    }
}
