/*
 * Holds the inputs for one of two jobs and performs it when run. The constructor used sets kind,
 * and run switches on it. Kind 0 starts a daemon thread running BackgroundTask to fill an
 * ObjectHolder, and meanwhile calls fetchNearbyEvents on the current thread. It then waits up to
 * eight seconds for that thread and posts the combined results, or any exception, to the
 * activity's mainHandler. Kind 1 sizes a 6 dp tall bar to part/total of a FrameLayout's current
 * width.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import arrays.ObjectHolder;
import java.util.ArrayList;

public final class RouteTask implements Runnable {
    /**
     * 0 for the coordinate constructor, 1 for the bar constructor; run sends any value other than
     * 0 down the bar path.
     */
    public final int kind;
    public final int total;
    public final Object data;
    public final int part;
    public final Object target;
    public final MainActivity owner;

    /**
     * dArr needs at least two entries, because indices 0 and 1 go to fetchNearbyEvents; i2 goes to
     * both the ConditionSupplier and whichever task is posted.
     */
    public RouteTask(MainActivity mainActivity, double[] dArr, int i, int i2, String str) {
        kind = 0;
        this.owner = mainActivity;
        this.data = dArr;
        this.total = i;
        this.part = i2;
        this.target = str;
    }

    public RouteTask(int totalSteps, FrameLayout frameLayout, int doneSteps, View bar, MainActivity activity) {
        kind = 1;
        this.total = totalSteps;
        this.data = frameLayout;
        this.part = doneSteps;
        this.target = bar;
        this.owner = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity mainActivity = this.owner;
                double[] dArr = (double[]) this.data;
                int i = this.total;
                int i2 = this.part;
                String str = (String) this.target;
                try {
                    boolean locationGranted = mainActivity.locationGranted;
                    String str2 = null;
                    // The selected country's code is passed only when locationGranted is false;
                    // otherwise the lookup gets null.
                    if (!locationGranted) {
                        Country country = mainActivity.selectedCountry;
                        if (country != null) {
                            str2 = country.code;
                        }
                    }
                    ObjectHolder objectHolder = new ObjectHolder();
                    Thread thread = new Thread(new BackgroundTask(objectHolder, str2, dArr, 9));
                    thread.setDaemon(true);
                    thread.start();
                    // This fetch runs on the calling thread while the daemon lookup proceeds in
                    // parallel.
                    ArrayList arrayList = EventHelper.fetchNearbyEvents(dArr[0], dArr[1], i, new ConditionSupplier(i2));
                    // wait at most 8 seconds for the background lookup
                    thread.join(8000L);
                    // join returns without error on timeout, so the holder is handed on whether or
                    // not the lookup finished.
                    mainActivity.mainHandler.post(new UpdateTask(i2, mainActivity, objectHolder, arrayList, str));
                } catch (Exception e) {
                    // Failures from the fetch, including an interrupted join, are reported through
                    // the main handler.
                    mainActivity.mainHandler.post(new BackgroundTask3(i2, mainActivity, e));
                }
                return;
            default:
                // progress bar width proportional to part / total
                int totalSteps = this.total;
                // Multiplying before dividing keeps integer precision: width 300, part 2, total 3
                // gives 600 / 3 = 200. A total of 0 or less yields 0 instead of dividing by zero.
                int width = totalSteps <= 0 ? 0 : ((FrameLayout) this.data).getWidth() * this.part / totalSteps;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, AppUtils.dpToPx(this.owner, 6));
                ((View) this.target).setLayoutParams(layoutParams);
                return;
        }
    }
}
