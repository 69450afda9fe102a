/*
 * Writes the opposite of the enabled state captured at construction into one of four preference
 * keys chosen by kind, then redraws the activity. Any kind other than 0, 1 or 2 toggles the fourth
 * key.
 */
package app.ui;

import android.view.View;

// Flips a stored panel flag and redraws the screen.
public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final boolean enabled;

    public ToggleClickListener(MainActivity activity, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        // Since enabled is fixed per listener, tapping the same listener twice writes the same
        // value both times.
        switch (this.kind) {
            case 0:
                // apply updates the in-memory preferences at once and persists asynchronously, so
                // renderScreen already sees the new value.
                this.activity.prefs().edit().putBoolean("kundeOpen", !this.enabled).apply();
                AppUtils.renderScreen(this.activity, null);
                return;
            case 1:
                this.activity.prefs().edit().putBoolean("infoOpen", !this.enabled).apply();
                AppUtils.renderScreen(this.activity, null);
                return;
            case 2:
                this.activity.prefs().edit().putBoolean("onlyMissing", !this.enabled).apply();
                AppUtils.renderScreen(this.activity, null);
                return;
            default:
                this.activity.prefs().edit().putBoolean("wetterOpen", !this.enabled).apply();
                AppUtils.renderScreen(this.activity, null);
                return;
        }
    }
}
