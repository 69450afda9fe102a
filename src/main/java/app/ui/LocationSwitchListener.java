/*
 * Handles a switch toggle in MainActivity, with mode choosing the switch. Mode 0 passes the new
 * state to EventHelper.setArrivalAlertsEnabled. Any other mode stores the state as
 * "arrivalCities", then checks location permissions step by step and either posts a DelayedTask to
 * the main handler or shows a dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.CompoundButton;

public final class LocationSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    public final MainActivity host;

    public LocationSwitchListener(MainActivity host, int listener) {
        this.host = host;
        mode = listener;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (mode) {
            case 0: {
                EventHelper.setArrivalAlertsEnabled(this.host, z);
                return;
            }
            default: {
                MainActivity ctx = this.host;
                // The preference is saved before any permission check, so it stays on even while
                // permission is still missing.
                ctx.getPrefs().edit().putBoolean("arrivalCities", z).apply();
                Handler h = ctx.mainHandler;
                if (!z) {
                    h.post(new DelayedTask(ctx, 2));
                } else if (ctx.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    EventHelper.showToast(ctx, EventHelper.formatText("Erst den Standort erlauben, danach den Schalter noch einmal antippen."));
                    ctx.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1);
                    h.post(new DelayedTask(ctx, 3));
                } else if (ctx.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != 0 || ctx.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    // With coarse location granted but background location not, a dialog explains
                    // the "Immer erlauben" setting; its buttons are handled by DialogActions 0 and
                    // 1.
                    new AlertDialog.Builder(ctx).setTitle(EventHelper.formatText("Standort im Hintergrund")).setMessage(EventHelper.formatText("Damit die App Städte auch erkennt, wenn sie geschlossen ist, braucht sie beim Standort die Einstellung \u201eImmer erlauben\u201c. Sie nutzt nur den zuletzt bekannten Standort des Handys und sucht nie selbst. Im nächsten Schritt öffnet Android die Auswahl.")).setPositiveButton(EventHelper.formatText("Weiter"), new DialogActions(0, ctx)).setNegativeButton(EventHelper.formatText("Abbrechen"), new DialogActions(1, ctx)).show();
                } else {
                    // Reached only when every checked permission is granted.
                    h.post(new DelayedTask(ctx, 4));
                }
                return;
            }
        }
    }
}
