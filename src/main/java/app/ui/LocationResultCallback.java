/*
 * Callback for a location request. A null fix, or a device without Geocoder, ends here with an
 * optional toast. Otherwise the fix goes to EventUtils.reverseGeocode with a
 * ReverseGeocodeCallback that carries the same activity, silent flag and location.
 */
package app.ui;

import android.location.Geocoder;
import android.location.Location;

import java.util.Locale;

import a.Unit;
import l.Function1;

// Resolves a location fix to a place; tells the user what went wrong unless silent.
public final class LocationResultCallback implements Function1 {
    /**
     * When true, failures are dropped without a toast. The flag is also forwarded to the geocode
     * callback.
     */
    public final boolean silent;
    public final HostActivity activity;

    public LocationResultCallback(HostActivity hostActivity, boolean silent) {
        this.silent = silent;
        this.activity = hostActivity;
    }

    @Override
    public final Object invoke(Object result) {
        Location location = (Location) result;
        if (location == null) {
            if (!this.silent) {
                EventUtils.showToast(this.activity, EventUtils.translate("Standort nicht gefunden."));
            }
        } else {
            HostActivity hostActivity = this.activity;
            if (!Geocoder.isPresent()) {
                if (!this.silent) {
                    EventUtils.showToast(hostActivity, EventUtils.translate("Ortsbestimmung auf diesem Gerät nicht verfügbar."));
                }
            } else {
                // The English locale is requested for the lookup whatever the device language is.
                Locale locale = Locale.ENGLISH;
                EventUtils.reverseGeocode(hostActivity, location, locale, new ReverseGeocodeCallback(this.activity, this.silent, location));
            }
        }
        // Always returns Unit; results reach the user only through toasts or the next callback.
        return Unit.INSTANCE;
    }
}
