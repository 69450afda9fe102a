/*
 * Reacts only after each edit: the text goes to onChanged at once, and the posted task is
 * rescheduled so that it runs 250 ms after the latest change.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class SearchWatcher implements TextWatcher {
    public final l.l_2 onChanged;
    public final l.l_2 onDelayed;
    public final EditText editText;
    public final DispatchTask task;

    public SearchWatcher(l.l_2 onChanged, l.l_2 onDelayed, EditText editText, DispatchTask runnable) {
        this.onChanged = onChanged;
        this.onDelayed = onDelayed;
        this.editText = editText;
        task = runnable;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int st, int c, int a) {
    }

    @Override
    public void onTextChanged(CharSequence s, int st, int b, int c) {
    }

    @Override
    public void afterTextChanged(Editable e) {
        if (onChanged != null) {
            onChanged.a(e == null ? "" : e.toString());
        }
        // onDelayed is only tested for null here; the posted task is what actually runs.
        if (onDelayed != null) {
            // Removing the earlier post first debounces typing. With edits 100 ms apart, each edit
            // pushes the task back, so it runs once, 250 ms after the last edit.
            editText.removeCallbacks(task);
            editText.postDelayed(task, 250);
        }
    }
}
