/*
 * Handles a checkbox change in one of two modes picked by the field code, with the two Object
 * slots holding different types in each mode.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import functions.ActionCallback;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final HostActivity host;
    public final Object first;
    public final Object second;
    public final int field;

    public CheckChangeListener(HostActivity host, Object first, Object second, int field) {
        this.field = field;
        this.host = host;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean value) {
        // Code 0 casts first to ActionTask2 and second to a TextView and schedules a draft save.
        // Any other code uses first as a preference key and second as an optional callback.
        switch (this.field) {
            case 0:
                ActionTask2 save = (ActionTask2) this.first;
                TextView preview = (TextView) this.second;
                EventHelper.scheduleDraftSave(this.host, save, preview);
                return;
            default:
                HostActivity host = this.host;
                // The value is saved before the callback and re-render run, so both see it. The
                // callback runs only when the box becomes checked, and not at all if it is null.
                host.getPrefs().edit().putBoolean((String) this.first, value).apply();
                if (value) {
                    ActionCallback and = (ActionCallback) this.second;
                    if (and != null) {
                        and.execute();
                    }
                }
                AppUtils.renderScreen(host, null);
                return;
        }
    }
}
