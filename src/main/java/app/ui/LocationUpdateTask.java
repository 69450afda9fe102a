/*
 * Applies a location result to MainActivity. A result from an outdated load is dropped, and a
 * missing location only records the message. A present location either reuses still-fresh places
 * or starts a RouteTask thread to fetch them.
 */
package app.ui;

import java.util.Arrays;
import java.util.Locale;

public final class LocationUpdateTask implements Runnable {
    public final int status;
    public final double[] location;
    public final MainActivity activity;
    public final String label;

    public LocationUpdateTask(int status, double[] location, MainActivity activity, String label) {
        this.status = status;
        this.location = location;
        this.activity = activity;
        this.label = label;
    }

    @Override
    public final void run() {
        int status = this.status;
        double[] location = this.location;
        MainActivity activity = this.activity;
        String label = this.label;
        // A status that differs from the current load generation means a newer load has begun, so
        // this result is ignored.
        if (status != AppUtils.loadGeneration) {
            return;
        }
        if (location == null) {
            activity.restoredFlag = false;
            activity.locationMessage = label;
            if (activity.cityPickerOpen) {
                AppUtils.renderScreen(activity, null);
            }
            return;
        }
        activity.coordinates = location;
        int radius = AppUtils.getPlacesRadius(activity);
        // Builds the cache key, for example me|52.520,13.405|1500. Rounding to three decimals lets
        // nearby fixes share one key.
        String format = String.format(Locale.ROOT, "%s|%.3f,%.3f|%d", Arrays.copyOf(new Object[]{activity.locationGranted ? "me" : "city", Double.valueOf(location[0]), Double.valueOf(location[1]), Integer.valueOf(radius)}, 4));
        // Fetching is skipped when the key matches, items exist and they are less than 30 minutes
        // (1,800,000 ms) old.
        if (format.equals(activity.pendingMessage) && activity.pendingItems != null && System.currentTimeMillis() - activity.lastTimestamp < 30 * 60 * 1000) {
            activity.restoredFlag = false;
            if (activity.cityPickerOpen) {
                AppUtils.renderScreen(activity, null);
                return;
            }
            return;
        }
        new Thread(new RouteTask(activity, location, radius, status, format)).start();
    }
}
