/*
 * Handles taps on controls tied to one PrideEvent, with mode choosing the action: modes 0 and 2
 * show its post dialog, mode 3 toggles whether it is starred, and every other mode opens its URL.
 */
package app.ui;

import android.os.Build;
import android.view.View;

public final class RememberClickListener implements View.OnClickListener {
   public final int mode;
   public final HostActivity context;
   public final PrideEvent item;

   public RememberClickListener(HostActivity context, PrideEvent item, int mode) {
      this.mode = mode;
      this.context = context;
      this.item = item;
   }

   @Override
   public final void onClick(View view) {
      switch (this.mode) {
         case 0:
            EventUtils.showPostDialog(this.context, this.item);
            return;
         case 1: {
            String url = this.item.url;
            EventUtils.openLink(this.context, url);
            return;
         }
         case 2:
            EventUtils.showPostDialog(this.context, this.item);
            return;
         case 3: {
            PrideEvent event = this.item;
            HostActivity context = this.context;
            // toggleStarred returns true when the event is now starred; on API 33 and later,
            // notifications permission is requested with code 12 unless granted (0 is
            // PERMISSION_GRANTED), and the screen is re-rendered either way so the star updates.
            if (EventUtils.toggleStarred(context, event)) {
               int sdk = Build.VERSION.SDK_INT;
               if (sdk >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0 && sdk >= 33) {
                  context.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 12);
               }

               EventUtils.showToast(context, EventUtils.translate("⭐ Gemerkt – du bekommst am Vortag eine Mitteilung."));
            } else {
               EventUtils.showToast(context, EventUtils.translate("Nicht mehr gemerkt"));
            }

            TripLayouts.renderScreen(context, null);
            return;
         }
         default: {
            String url = this.item.url;
            EventUtils.openLink(this.context, url);
            return;
         }
      }
   }
}
