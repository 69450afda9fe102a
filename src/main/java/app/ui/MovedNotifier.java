/*
 * Runs the owner GlobeView's moved callback, if one is set, when posted as a Runnable; the kind
 * value does not change the outcome.
 */
package app.ui;

import callbacks.ActionCallback;

public final class MovedNotifier implements Runnable {
   public final int kind;
   public final GlobeView owner;

   public MovedNotifier(GlobeView owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Both branches do the same thing; the callback is read at run time, so a callback set after
      // posting is still used.
      switch (this.kind) {
         case 0: {
            ActionCallback onMoved = owner.getOnMoved();
            if (onMoved != null) {
               onMoved.call();
            }

            return;
         }
         default: {
            ActionCallback onMoved = owner.getOnMoved();
            if (onMoved != null) {
               onMoved.call();
            }

            return;
         }
      }
   }
}
