/*
 * Passes a location on to an AddressCallback. If the consumer receives null, it falls back to the
 * manager's last known location for the stored provider.
 */
package app.ui;

import android.location.Location;
import android.location.LocationManager;

import java.util.function.Consumer;

import functions.AddressCallback;

public final class LastLocationConsumer implements Consumer {
    public final AddressCallback callback;
    public final LocationManager manager;
    public final String provider;

    public LastLocationConsumer(AddressCallback callback, LocationManager manager, String provider) {
        this.callback = callback;
        this.manager = manager;
        this.provider = provider;
    }

    @Override
    public void accept(Object item) {
        AddressCallback it = this.callback;
        LocationManager location = this.manager;
        String provider = this.provider;
        Location anchorLoc = (Location) item;
        if (anchorLoc == null) {
            // Without location permission this call throws SecurityException. The exception is
            // caught so the callback still runs and gets null.
            try {
                anchorLoc = location.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                anchorLoc = null;
            }
        }
        it.onAddress(anchorLoc);
    }
}
