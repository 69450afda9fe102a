/*
 * Receives coordinates and an error string, then posts a LocationResolver with the stored index,
 * coordinates, host and error onto the host's main handler; the error must be non-null.
 */
package app.ui;

import a.Unit;
import l.BiFunction;
import m.Checks;

public final class ResultCallback implements BiFunction {
    public final HostActivity activity;
    public final int index;

    public ResultCallback(HostActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Object invoke(Object coords, Object error) {
        double[] valCoords = (double[]) coords;
        String valError = (String) error;
        Checks.checkNotNullParameter(valError, "err");
        HostActivity host = this.activity;
        host.mainHandler.post(new LocationResolver(index, valCoords, host, valError));
        return Unit.INSTANCE;
    }
}
