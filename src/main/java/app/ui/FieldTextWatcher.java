/*
 * Saves a draft after each edit of a text field: every change to the text calls
 * EventHelper.scheduleDraftSave with the activity, the model and the edited view.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public final class FieldTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public final ActionTask2 model;
    public final TextView textView;

    public FieldTextWatcher(MainActivity activity, ActionTask2 model, TextView textView) {
        this.activity = activity;
        this.model = model;
        this.textView = textView;
    }

    /**
     * Only the after-change callback acts; the other two are empty because the save needs only the
     * final text.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        EventHelper.scheduleDraftSave(this.activity, this.model, this.textView);
    }
}
