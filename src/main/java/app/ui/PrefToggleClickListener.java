/*
 * Flips one boolean preference chosen by mode and re-renders the screen. The boolean field holds
 * the state the screen was drawn with, and the inverse is stored, so a listener built with true
 * writes false.
 */
package app.ui;

import android.view.View;

import java.util.Set;

public final class PrefToggleClickListener implements View.OnClickListener {
   public final int mode;
   public final HostActivity item;
   public final boolean context;

   public PrefToggleClickListener(HostActivity item, boolean context, int mode) {
      this.mode = mode;
      this.item = item;
      this.context = context;
   }

   @Override
   public final void onClick(View view) {
      // Keys by mode: 0 "kundeOpen", 1 "infoOpen", 2 "onlyMissing", any other "wetterOpen";
      // apply() stores the value asynchronously, while the re-render follows at once.
      boolean open = this.context;
      HostActivity activity = this.item;
      switch (this.mode) {
         case 0:
            activity.prefs().edit().putBoolean("kundeOpen", !open).apply();
            TripLayouts.renderScreen(activity, null);
            return;
         case 1:
            activity.prefs().edit().putBoolean("infoOpen", !open).apply();
            TripLayouts.renderScreen(activity, null);
            return;
         case 2: {
            Set values = ButtonFactory.values;
            activity.prefs().edit().putBoolean("onlyMissing", !open).apply();
            TripLayouts.renderScreen(activity, null);
            return;
         }
         default:
            activity.prefs().edit().putBoolean("wetterOpen", !open).apply();
            TripLayouts.renderScreen(activity, null);
            return;
      }
   }
}
