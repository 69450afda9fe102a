/*
 * Debounces edits in an EditText. Each finished change cancels the pending DialogTask and
 * schedules it again 250 ms later, so the task runs only once typing pauses.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class DebounceTextWatcher implements TextWatcher
{
    public final EditText view;
    public final DialogTask callback;

    public DebounceTextWatcher( final EditText editText, final DialogTask dialogTask )
    {
        this.view = editText;
        this.callback = dialogTask;
    }

    @Override
    public final void afterTextChanged( final Editable editable )
    {
        final EditText view = this.view;
        final DialogTask callback = this.callback;
        // Removing before posting keeps this watcher from stacking runs. With keystrokes 100 ms
        // apart, only the last post survives, and the task runs 250 ms after the final keystroke.
        view.removeCallbacks( callback );
        view.postDelayed( callback, 250L );
    }

    @Override
    public final void beforeTextChanged( final CharSequence charSequence, final int n, final int n2, final int n3 )
    {
    }

    @Override
    public final void onTextChanged( final CharSequence charSequence, final int n, final int n2, final int n3 )
    {
    }
}
