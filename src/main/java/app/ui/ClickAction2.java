/*
 * Handles button clicks for the main activity, with the stored kind choosing the action. Most
 * kinds change a flag or field on the activity or in AppUtils and then redraw the screen through
 * AppUtils.renderScreen. Other kinds open an external page, ask for location permission or switch
 * the events region.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class ClickAction2 implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ClickAction2(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        switch (this.kind) {
            case 0:
                // Sets the region preference to "land" before switching the category, so the
                // category change already sees the new region.
                this.activity.getPrefs().edit().putString("evRegion", "land").apply();
                EventsView.setCategory(this.activity, "allg");
                return;
            case 1:
                MainActivity mainActivity = this.activity;
                try {
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://european-union.europa.eu/principles-countries-history/eu-countries_en")));
                    return;
                } catch (Exception e) {
                    return;
                }
            case 2:
                this.activity.searchActive = true;
                AppUtils.renderScreen(this.activity, null);
                return;
            case 3:
                EventHelper.requestLocationPermission(this.activity);
                return;
            case 4:
                this.activity.cityPickerOpen = true;
                this.activity.cityQuery = "";
                // checkSelfPermission returns 0 when the permission is granted.
                boolean hasLocationPermission = this.activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0;
                // Because `&&` binds tighter than `||`, the location is fetched when none is known
                // yet, or when location is enabled and coarse permission is granted.
                this.activity.fetchLocation = this.activity.lastLocation == null || this.activity.locationEnabled && hasLocationPermission;
                AppUtils.renderScreen(this.activity, null);
                return;
            case 5:
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.openstreetmap.org/copyright"));
                try {
                    this.activity.startActivity(intent);
                } catch (Exception e) {
                }
                return;
            case 6:
                // Kind 6 and the default kind both flip the shared rain toggle and redraw.
                AppUtils.rainToggle = !AppUtils.rainToggle;
                AppUtils.renderScreen(this.activity, null);
                return;
            default:
                AppUtils.rainToggle = !AppUtils.rainToggle;
                AppUtils.renderScreen(this.activity, null);
                return;
        }
    }
}
