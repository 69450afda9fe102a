/*
 * A Runnable meant to be posted to a ScrollView's queue. All three switching branches perform the
 * identical full scroll, so the value passed, such as 2 from ChatPollHandler, changes nothing.
 */
package app.ui;

import android.widget.ScrollView;

// Scrolls to the bottom; 130 is View.FOCUS_DOWN.
public final class ScrollToEndRunnable implements Runnable {
   public final int switching;
   public final ScrollView scrollView;

   public ScrollToEndRunnable(ScrollView scrollView, int switching) {
      this.switching = switching;
      this.scrollView = scrollView;
   }

   public final void run() {
      switch(this.switching) {
         case 0: {
            this.scrollView.fullScroll(130);
            break;
         }
         case 1: {
            this.scrollView.fullScroll(130);
            break;
         }
         default: {
            this.scrollView.fullScroll(130);
         }
      }

   }
}
