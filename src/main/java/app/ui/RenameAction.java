/*
 * Renames one entry in a list of EV filters. A copy of the template, carrying the new name,
 * replaces the entry at index, and the list is then saved and the screen redrawn.
 */
package app.ui;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RenameAction implements Function1 {
   public final ArrayList items;
   public final int index;
   public final EvFilter template;
   public final MainActivity callback;

   public RenameAction(int index, ArrayList items, EvFilter template, MainActivity callback) {
      this.items = items;
      this.index = index;
      this.template = template;
      this.callback = callback;
   }

   public final Object invoke(Object value) {
      String newName = (String)value;
      Intrinsics.checkNotNullParameter(newName, "n");
      // Names are cut to 30 characters.
      String shortName = u.i_2.Q(newName, 30);
      // Mask 254 sets every Kotlin copy default bit except the first, so the copy takes only the
      // name from the arguments. The zero and the nulls are ignored, and all other fields come
      // from template.
      EvFilter renamed = EvFilter.copy$default(this.template, shortName, 0, null, null, null, 254);
      ArrayList list = this.items;
      // index must lie within the list; otherwise set throws IndexOutOfBoundsException before
      // anything is saved.
      list.set(this.index, renamed);
      MainActivity activity = this.callback;
      EventHelper.saveFilters(activity, list);
      ViewHelper.renderScreen(activity, null);
      return Unit.INSTANCE;
   }
}
