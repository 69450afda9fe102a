/*
 * Runs one of two menu actions, chosen by mode. Mode 0 opens an options dialog for the saved event
 * filter at index. Any other mode treats index as a radius, stores it under "placesRadius" and
 * re-renders the screen.
 */
package app.ui;

import android.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

public final class PlaceMenuAction implements Function0 {
   /**
    * Mode 0 selects the filter menu, and any other value takes the radius branch.
    */
   public final int mode;
   public final MainActivity context;
   public final int index;

   public PlaceMenuAction(MainActivity context, int index, int mode) {
      this.mode = mode;
      this.context = context;
      this.index = index;
   }

   @Override
   public final Object invoke() {
      switch (this.mode) {
         case 0: {
            MainActivity context = this.context;
            ArrayList filters = EventHelper.loadEventFilters(context);
            int index = this.index;
            EvFilter filter = (EvFilter) b.i_2.H(filters, index);
            // If the b.i_2.H lookup gives null, no dialog is built and the action just returns.
            if (filter != null) {
               AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("🔖 ".concat(filter.name))
                     .setItems(new String[]{EventHelper.formatText("✏️ Umbenennen"),
                     EventHelper.formatText("💾 Aktuelle Einstellungen übernehmen"),
                     EventHelper.formatText("🗑️ Löschen")}, new FilterDialogListener(index, filters, filter, context));
               m.d_2.f("Abbrechen", new Object[0], builder, null);
            }
            return Unit.INSTANCE;
         }
         default: {
            // In this mode the index holds the chosen radius
            MainActivity context = this.context;
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so later reads see the new radius.
            context.getPrefs().edit().putInt("placesRadius", this.index).apply();
            AppUtils.renderScreen(context, null);
            return Unit.INSTANCE;
         }
      }
   }
}
