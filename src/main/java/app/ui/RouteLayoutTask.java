/*
 * Runnable with two jobs. Kind 0 runs on a worker thread: it fetches nearby places for the
 * coordinates and radius while a daemon thread runs a TripJob for the city in parallel. It then
 * posts SessionStateUpdater with both results, or ErrorUpdate on an exception, to the UI handler,
 * tagged with the generation. Kind 1 sizes a bar view to a fraction of a container's width.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import m.Holder;

public final class RouteLayoutTask implements Runnable {
    public final int kind;
    public final int number;
    public final Object target;
    public final int value;
    public final Object extra;
    public final HostActivity activity;

    /**
     * Here number is the total, value the completed amount, target the container and extra the bar
     * view.
     */
    public RouteLayoutTask(int number, FrameLayout container, int value, View bar, HostActivity hostActivity) {
        this.kind = 1;
        this.number = number;
        this.target = container;
        this.value = value;
        this.extra = bar;
        this.activity = hostActivity;
    }

    public RouteLayoutTask(HostActivity hostActivity, double[] coords, int number, int value, String key) {
        this.kind = 0;
        this.activity = hostActivity;
        this.target = coords;
        this.number = number;
        this.value = value;
        this.extra = key;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                HostActivity hostActivity = this.activity;
                double[] coords = (double[]) this.target;
                int radius = this.number;
                int generation = this.value;
                String key = (String) this.extra;
                try {
                    boolean useMyLocation = hostActivity.useMyLocation;
                    String cityName = null;
                    // In my-location mode no city name is passed, and a missing city also leaves
                    // it null.
                    if (!useMyLocation) {
                        CityInfo city = hostActivity.city;
                        if (city != null) {
                            cityName = city.name;
                        }
                    }
                    Holder holder = new Holder();
                    Thread thread = new Thread(new TripJob(holder, cityName, coords, 11));
                    // As a daemon, the thread cannot keep the process alive if the TripJob hangs.
                    thread.setDaemon(true);
                    thread.start();
                    // The places fetch runs on this thread at the same time as the TripJob, and
                    // receives a ConditionSupplier built from the generation.
                    ArrayList list = EventUtils.fetchNearbyPlaces(coords[0], coords[1], radius, new ConditionSupplier(generation));
                    // Waits at most 8,000 ms for the TripJob; after a timeout the holder may still
                    // be empty when it is posted.
                    thread.join(8000);
                    hostActivity.handler.post(new SessionStateUpdater(generation, hostActivity, holder, list, key));
                } catch (Exception e) {
                    // Any exception, including an interruption during join, goes to ErrorUpdate
                    // with the same generation.
                    hostActivity.handler.post(new ErrorUpdate(generation, hostActivity, e));
                }
                return;
            }
            default: {
                int total = this.number;
                // width = containerWidth × value / total in integer arithmetic, multiplied before
                // dividing; for example, 300 px with value 2 of total 3 gives 200. A total of zero
                // or less gives 0 instead of dividing by zero, and the bar height is always 6 dp.
                int width = total <= 0 ? 0 : (((FrameLayout) this.target).getWidth() * this.value) / total;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, TripLayouts.dpToPx(this.activity, 6));
                ((View) this.extra).setLayoutParams(params);
                return;
            }
        }
    }
}
