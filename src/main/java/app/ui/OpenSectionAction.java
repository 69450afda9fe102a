/*
 * Switches the pride screen to one of four sections by passing a fixed mode string to
 * EventHelper.setPrideMode, together with the three shared section states and the activity.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class OpenSectionAction implements Function0 {
   /**
    * 0 selects land, 1 selects welt and 2 selects reisen. Every other value, negatives included,
    * selects umkreis.
    */
   public final int switching;
   public final Ref.ObjectRef landState;
   public final Ref.ObjectRef weltState;
   public final MainActivity callback;
   public final Ref.ObjectRef reisenState;

   public OpenSectionAction(Ref.ObjectRef landState, Ref.ObjectRef weltState, MainActivity callback, Ref.ObjectRef reisenState, int switching) {
      this.switching = switching;
      this.landState = landState;
      this.weltState = weltState;
      this.callback = callback;
      this.reisenState = reisenState;
   }

   public final Object invoke() {
      switch(this.switching) {
         case 0: {
            // Every branch passes the same states and activity; only the mode string differs, so a
            // new section needs both a case here and its string.
            EventHelper.setPrideMode(this.landState, this.weltState, this.callback, this.reisenState, "land");
            return Unit.INSTANCE;
         }
         case 1: {
            EventHelper.setPrideMode(this.landState, this.weltState, this.callback, this.reisenState, "welt");
            return Unit.INSTANCE;
         }
         case 2: {
            EventHelper.setPrideMode(this.landState, this.weltState, this.callback, this.reisenState, "reisen");
            return Unit.INSTANCE;
         }
         default: {
            EventHelper.setPrideMode(this.landState, this.weltState, this.callback, this.reisenState, "umkreis");
            return Unit.INSTANCE;
         }
      }
   }
}
