/*
 * Receives two strings as a trip's new start and end, stores them, saves the trip through
 * HolidayStore and redraws the screen; both modes do exactly the same and return a.g_2.c.
 */
package app.ui;

public final class TextInputCallback implements l.p_2 {
   public final int mode;
   public final Trip trip;
   public final HostActivity context;

   public TextInputCallback(Trip trip, HostActivity context, int mode) {
      this.mode = mode;
      this.trip = trip;
      this.context = context;
   }

   @Override
   public final Object c(Object first, Object second) {
      String start = (String) first;
      String end = (String) second;
      switch (this.mode) {
         case 0: {
            Trip trip = this.trip;
            trip.start = start;
            trip.end = end;
            HolidayStore store = HolidayStore.INSTANCE;
            HostActivity activity = this.context;
            store.save(activity, trip);
            TripLayouts.renderScreen(activity, null);
            return a.g_2.c;
         }
         default: {
            Trip trip = this.trip;
            trip.start = start;
            trip.end = end;
            HolidayStore store = HolidayStore.INSTANCE;
            HostActivity activity = this.context;
            store.save(activity, trip);
            TripLayouts.renderScreen(activity, null);
            return a.g_2.c;
         }
      }
   }
}
