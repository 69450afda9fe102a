/*
 * Adapts the platform's asynchronous geocoding listener to an AddressCallback, and both kinds
 * behave the same. An error passes null, and a result passes its first address, or null for an
 * empty list. The receiving kind must therefore handle null, as AddressCallback kind 3 does by
 * reporting the place as not found.
 */
package app.ui;

import android.location.Geocoder;

import java.util.List;

import arrays.Intrinsics;
import callbacks.ValueCallback;
import collections.CollectionUtil;

public final class GeocodeCallback implements Geocoder.GeocodeListener {
    public final int kind;
    public final ValueCallback callback;

    public GeocodeCallback(ValueCallback addressCallback, int kind) {
        this.kind = kind;
        this.callback = addressCallback;
    }

    @Override // android.location.Geocoder.GeocodeListener
    public final void onError(String errorMessage) {
        switch (this.kind) {
            case 0:
                ((AddressCallback) this.callback).invoke(null);
                return;
            default:
                ((AddressCallback) this.callback).invoke(null);
                return;
        }
    }

    @Override
    public final void onGeocode(List addresses) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(addresses, "addresses");
                ((AddressCallback) this.callback).invoke(CollectionUtil.firstOrNull(addresses));
                return;
            default:
                Intrinsics.checkNotNullParameter(addresses, "addresses");
                ((AddressCallback) this.callback).invoke(CollectionUtil.firstOrNull(addresses));
                return;
        }
    }
}
