/*
 * Thin wrappers over the listener-based Geocoder lookups: forward from a place name, and reverse
 * from latitude and longitude. Each asks for at most one result, delivered to the given listener.
 */
package app.ui;

import android.location.Geocoder;

public abstract class GeocoderCompat
{
    public static void forwardGeocode( final Geocoder geocoder, final String s, final Geocoder.GeocodeListener geocodeListener )
    {
        geocoder.getFromLocationName( s, 1, geocodeListener );
    }

    public static void reverseGeocode( final Geocoder geocoder, final double n, final double n2, final Geocoder.GeocodeListener geocodeListener )
    {
        geocoder.getFromLocation( n, n2, 1, geocodeListener );
    }
}
