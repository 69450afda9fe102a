/*
 * Click handler that flips the enabled setting for one region key, stores the selected value on
 * the app context and redraws the whole screen.
 */
package app.ui;

import android.view.View;

import java.util.List;

public final class EnabledToggleListener implements View.OnClickListener {
    public final AppContext app;
    public final String key;
    public final boolean enabled;
    public final boolean selected;

    public EnabledToggleListener(AppContext ctx, String eventKey, boolean isEnabled, boolean selectedValue) {
        this.app = ctx;
        this.key = eventKey;
        this.enabled = isEnabled;
        this.selected = selectedValue;
    }

    @Override
    public final void onClick(View view) {
        List list = RegionCodes.CODES;
        // Writes the opposite of the state captured at construction rather than re-reading the
        // current setting.
        RegionCodes.setEnabled(this.app, this.key, !this.enabled);
        this.app.selected = this.selected;
        TripLayouts.renderScreen(this.app, null);
    }
}
