/*
 * Handles dialog choices for trips, entries and regions, with mode choosing the action and the two
 * Object fields cast as that mode expects. Actions that change a trip save it through HolidayStore
 * before re-rendering the screen, so the redraw reflects the stored state.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener {
   public final int mode;
   public final Object context;
   public final HostActivity item;
   public final Object favCallback;

   public DialogClickListener(Object context, HostActivity item, Object favCallback, int mode) {
      this.mode = mode;
      this.context = context;
      this.item = item;
      this.favCallback = favCallback;
   }

   /**
    * Same fields as the other constructor, with the first two arguments swapped.
    */
   public DialogClickListener(HostActivity item, Object context, Object favCallback, int mode) {
      this.mode = mode;
      this.item = item;
      this.context = context;
      this.favCallback = favCallback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (this.mode) {
         case 0:
            EventUtils.showSubscribeDialog(this.item, (Country) this.context, (String) this.favCallback);
            return;
         case 1: {
            List choices = (List) this.context;
            int size = choices.size();
            Trip trip = (Trip) this.favCallback;
            HostActivity activity = this.item;
            // An index past the last choice opens the import dialog with empty text; with three
            // choices, which 0 to 2 open the entry dialog for that choice and 3 goes to import.
            if (which < size) {
               TripLayouts.showEntryDialog(activity, trip, null, (String) choices.get(which), null);
            } else {
               EventUtils.showImportDialog(activity, trip, "");
            }

            return;
         }
         case 2: {
            Trip trip = (Trip) this.context;
            TripItem tripItem = (TripItem) this.favCallback;
            // trip.items and a PlanItemAction of kind 3 for the item go to b.o.D, and only then is
            // the trip saved and the screen redrawn.
            PlanItemAction action = new PlanItemAction(3, tripItem);
            b.o.D(trip.items, action);
            HolidayStore store = HolidayStore.INSTANCE;
            HostActivity activity = this.item;
            store.save(activity, trip);
            TripLayouts.renderScreen(activity, null);
            return;
         }
         case 3: {
            Country country = (Country) this.context;
            Region region = (Region) this.favCallback;
            HostActivity activity = this.item;
            // Opens the date picker with empty start and end; the picked dates reach
            // RegionDateCallback along with the country and region.
            TripLayouts.showDatePicker(activity, "", "", new RegionDateCallback(country, region, activity, 3));
            return;
         }
         default: {
            EntryItem entry = (EntryItem) this.context;
            Trip trip = (Trip) this.favCallback;
            HostActivity activity = this.item;
            // Choice 0 opens the editor prefilled with the entry's label; any other choice removes
            // the entry from the trip, saves it and redraws.
            if (which == 0) {
               DialogHelper.show(activity, EventUtils.translate("Eintrag ändern"), entry.label, new TripItemEditor(entry, activity, trip, 5));
            } else {
               trip.entries.remove(entry);
               HolidayStore.INSTANCE.save(activity, trip);
               TripLayouts.renderScreen(activity, null);
            }

            return;
         }
      }
   }
}
