/*
 * Receives a possibly null Location from a location request. It either reports failure by toast or
 * starts a reverse geocode in English, passing the location and the silent flag on to
 * LocationResolverCallback. When silent is true, both failure cases pass without any message.
 */
package app.ui;

import android.location.Geocoder;
import android.location.Location;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Locale;

public final class LocationCallback implements Function1
{
    public final boolean silent;
    public final MainActivity context;

    public LocationCallback( final MainActivity mainActivity, final boolean b )
    {
        this.silent = b;
        this.context = mainActivity;
    }

    @Override
    public final Object invoke( final Object o )
    {
        final Location location = (Location) o;
        final boolean b = this.silent;
        final MainActivity context = this.context;
        if( location == null )
        {
            if( !b )
            {
                EventHelper.showToast( context, EventHelper.formatText( "Standort nicht gefunden." ) );
            }
        }
        else
        {
            // Geocoder.isPresent reports whether the device has a geocoding service at all, so the
            // lookup is only started when one exists.
            if( !Geocoder.isPresent() )
            {
                if( !b )
                {
                    EventHelper.showToast( context, EventHelper.formatText( "Ortsbestimmung auf diesem Gerät nicht verfügbar." ) );
                }
            }
            else
            {
                final Locale english = Locale.ENGLISH;
                EventHelper.reverseGeocode( context, location, english, new LocationResolverCallback( context, b, location ) );
            }
        }
        return Unit.INSTANCE;
    }
}
