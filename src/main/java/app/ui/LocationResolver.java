/*
 * Runs on the UI thread with the outcome of a location lookup, tagged with the refresh generation
 * it belongs to. A stale generation is ignored. A null coordinate array records msg as the
 * location status and ends locating. Otherwise the coordinates are stored, and a cache key decides
 * between reusing the activity's last result and starting RouteLayoutTask on a new thread.
 */
package app.ui;

import java.util.Arrays;
import java.util.Locale;

import m.Checks;

/**
 * Applies a location result and starts the places fetch unless a recent
 * result for the same key is still available.
 */
public final class LocationResolver implements Runnable {

    public final int generation;
    public final double[] centerCoords;
    public final HostActivity activity;
    public final String msg;

    public LocationResolver(int version, double[] coords, HostActivity activity, String msg) {
        this.generation = version;
        this.centerCoords = coords;
        this.activity = activity;
        this.msg = msg;
    }

    @Override
    public final void run() {
        HostActivity activity = this.activity;
        // A refresh started later has a different TripLayouts.refreshGeneration, so this result is
        // dropped rather than overwriting newer state.
        if (this.generation != TripLayouts.refreshGeneration) {
            return;
        }
        double[] coords = this.centerCoords;
        if (coords == null) {
            activity.locating = false;
            activity.locationStatus = this.msg;
            if (activity.needsRender) {
                TripLayouts.renderScreen(activity, null);
            }
            return;
        }
        activity.coords = coords;
        double lat = coords[0];
        double lng = coords[1];
        int radius = TripLayouts.getPlacesRadius(activity);
        Object[] args = new Object[4];
        args[0] = activity.useMyLocation ? "me" : "city";
        args[1] = Double.valueOf(lat);
        args[2] = Double.valueOf(lng);
        args[3] = Integer.valueOf(radius);
        // Locale.ROOT keeps '.' as the decimal separator, and coordinates are rounded to three
        // decimals. For example, city mode at 52.52001, 13.40495 with radius 1500 gives
        // "city|52.520,13.405|1500", so nearby positions that round alike share a key.
        String key = String.format(Locale.ROOT, "%s|%.3f,%.3f|%d", Arrays.copyOf(args, args.length));
        // Reuse requires the same key, a non-null last result, and a fetch less than 1,800,000 ms
        // (30 minutes) old; otherwise a new fetch starts.
        if (Checks.areEqual(key, activity.lastKey) && activity.lastResult != null && System.currentTimeMillis() - activity.lastFetchMillis < 1800000) {
            activity.locating = false;
            if (activity.needsRender) {
                TripLayouts.renderScreen(activity, null);
                return;
            }
            return;
        }
        // The generation and key travel with the task, so its result can later be checked for
        // staleness and cached under this key.
        new Thread(new RouteLayoutTask(activity, coords, radius, this.generation, key)).start();
    }
}
