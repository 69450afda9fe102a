/*
 * Replaces a trip's start and end dates with the two strings received, saves the trip through
 * TripStore and redraws the screen.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class RangeSetAction implements Function2 {
   /**
    * Both values run identical steps and differ only in the parameter names reported by the null
    * checks.
    */
   public final int switching;
   public final Trip range;
   public final MainActivity callback;

   public RangeSetAction(Trip range, MainActivity callback, int switching) {
      this.switching = switching;
      this.range = range;
      this.callback = callback;
   }

   public final Object invoke(Object first, Object second) {
      int mode = this.switching;
      String start = (String)first;
      String end = (String)second;
      switch(mode) {
         case 0: {
            Intrinsics.checkNotNullParameter(start, "a");
            Intrinsics.checkNotNullParameter(end, "b");
            Trip trip = this.range;
            // Unlike AddRouteAction, nothing is compared here, so an end sorting before the start
            // is stored as given.
            trip.startDate = start;
            trip.endDate = end;
            MainActivity activity = this.callback;
            TripStore.INSTANCE.markUpdated(activity, trip);
            ViewHelper.renderScreen(activity, null);
            return Unit.INSTANCE;
         }
         default: {
            Intrinsics.checkNotNullParameter(start, "s");
            Intrinsics.checkNotNullParameter(end, "e");
            Trip trip = this.range;
            trip.startDate = start;
            trip.endDate = end;
            MainActivity activity = this.callback;
            TripStore.INSTANCE.markUpdated(activity, trip);
            ViewHelper.renderScreen(activity, null);
            return Unit.INSTANCE;
         }
      }
   }
}
