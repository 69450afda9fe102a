/*
 * Receives a coordinate array and an error text. It posts a LocationUpdateTask carrying the stored
 * requestId to the activity's main handler, so the update runs there.
 */
package app.ui;

import a.Unit;
import l.Function2;
import arrays.Intrinsics;

/** Nimmt Koordinaten und Fehlertext entgegen und reicht sie auf dem Haupt-Handler weiter. */
public final class ResultErrorCallback implements Function2 {
    public final MainActivity activity;
    public final int requestId;

    public ResultErrorCallback(MainActivity activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke(Object obj1, Object obj2) {
        double[] point = (double[]) obj1;
        String err = (String) obj2;
        // Only err is checked for null. point is passed on as cast.
        Intrinsics.checkNotNullParameter(err, "err");
        MainActivity activity = this.activity;
        activity.mainHandler.post(new LocationUpdateTask(requestId, point, activity, err));
        return Unit.INSTANCE;
    }
}
