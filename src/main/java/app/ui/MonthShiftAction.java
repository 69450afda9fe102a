/*
 * Shifts a shared Calendar by one month and then redraws through a function held in a Ref. That
 * Ref is read at invoke time, so the draw routine may be assigned after this action is built.
 */
package app.ui;

import java.util.Calendar;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

// Mode 0 moves the calendar one month back, any other mode one month forward.
public final class MonthShiftAction implements Function0 {
   public final int switching;
   public final Calendar calendar;
   public final Ref.ObjectRef monthState;
   public final Ref.ObjectRef onChanged;

   public MonthShiftAction(Calendar calendar, Ref.ObjectRef monthState, Ref.ObjectRef onChanged, int switching) {
      this.switching = switching;
      this.calendar = calendar;
      this.monthState = monthState;
      this.onChanged = onChanged;
   }

   public final Object invoke() {
      switch(this.switching) {
         case 0: {
            // Calendar.add carries into the year, so stepping back from January gives December of
            // the previous year. A day of month past the new month's end is clamped, so the 31st
            // becomes the 30th, or the last day of February.
            this.calendar.add(Calendar.MONTH, -1);
            this.monthState.element = "";
            Object draw = this.onChanged.element;
            // The month has already moved when this check runs, so an unassigned draw leaves the
            // calendar shifted and throws the Kotlin uninitialized-property exception.
            if (draw == null) {
               Intrinsics.throwUninitializedPropertyAccessException("draw");
               throw null;
            }

            ((Function0)(draw)).invoke();
            return Unit.INSTANCE;
         }
         default: {
            this.calendar.add(Calendar.MONTH, 1);
            this.monthState.element = "";
            Object draw = this.onChanged.element;
            if (draw == null) {
               Intrinsics.throwUninitializedPropertyAccessException("draw");
               throw null;
            }

            ((Function0)(draw)).invoke();
            return Unit.INSTANCE;
         }
      }
   }
}
