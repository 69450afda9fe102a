/*
 * Adds a stop for the captured country and optional city to a trip, given a start and an end
 * string. It then stretches the trip's start and end dates to include that stop, saves the trip
 * through TripStore and redraws the screen. When an onDone callback was supplied, that callback
 * runs in place of the confirmation toast.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class AddRouteAction implements Function2 {
   public final Trip trip;
   public final Country country;
   public final City city;
   public final MainActivity callback;
   public final Function0 onDone;

   public AddRouteAction(Trip trip, Country country, City city, MainActivity callback, Function0 onDone) {
      this.trip = trip;
      this.country = country;
      this.city = city;
      this.callback = callback;
      this.onDone = onDone;
   }

   public final Object invoke(Object first, Object second) {
      String start = (String)first;
      String end = (String)second;
      Intrinsics.checkNotNullParameter(start, "s");
      Intrinsics.checkNotNullParameter(end, "e");
      Trip trip = this.trip;
      Country country = this.country;
      City city = this.city;
      String cityName;
      // A null city gives the stop a null city name, so the stop carries only the country code.
      if (city != null) {
         cityName = city.name;
      } else {
         cityName = null;
      }

      Stop stop = new Stop(country.code, cityName, start, end);
      trip.stops.add(stop);
      // Widen the trip's date range so it covers the new stop.
      if (!u.i_2.F(start) && (u.i_2.F(trip.startDate) || start.compareTo(trip.startDate) < 0)) {
         // Ordering uses String.compareTo, which follows calendar order only for fixed-width,
         // year-first date strings. The start moves earlier when the stop's start sorts before it,
         // or when u.i_2.F holds for the trip's start.
         trip.startDate = start;
      }

      // The stop's end drives the end date, falling back to its start when u.i_2.F(end) holds.
      String last;
      if (!u.i_2.F(end)) {
         last = end;
      } else {
         last = start;
      }

      // An existing end date is only ever pushed later, never earlier, and only by a value that
      // sorts after it.
      if (!u.i_2.F(last) && !u.i_2.F(trip.endDate) && last.compareTo(trip.endDate) > 0) {
         trip.endDate = last;
      }

      // When u.i_2.F holds for the end date, last becomes the end only if it sorts after the
      // start. A stop that ends on the start itself therefore leaves endDate untouched.
      if (!u.i_2.F(last) && u.i_2.F(trip.endDate) && !u.i_2.F(trip.startDate) && last.compareTo(trip.startDate) > 0) {
         trip.endDate = last;
      }

      MainActivity activity = this.callback;
      TripStore.INSTANCE.markUpdated(activity, trip);
      ViewHelper.renderScreen(activity, null);
      Function0 done = this.onDone;
      // The toast names the city when one was chosen and the country otherwise. It appears only
      // without an onDone callback.
      if (done != null) {
         done.invoke();
      } else {
         String label;
         if (city != null) {
            label = city.name;
         } else {
            label = country.name;
         }

         EventHelper.showToast(activity, EventHelper.formatText("{0} zur Route hinzugef\u00fcgt", label));
      }

      return Unit.INSTANCE;
   }
}
