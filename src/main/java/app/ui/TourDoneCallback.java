/*
 * Ends the tour: removes the tour view, saves "tourDone", queues a background sync when logged in,
 * and turns off the globe view and redraws when showTour is set and the home screen is showing
 * with no detail.
 */
package app.ui;

import base.Unit;
import functions.ActionCallback;

public final class TourDoneCallback implements ActionCallback {
    public final MainActivity activity;
    public final boolean showTour;

    public TourDoneCallback(MainActivity mainActivity, boolean z) {
        this.activity = mainActivity;
        this.showTour = z;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        mainActivity.setTourView$app_release(null);
        // apply() writes the preference without blocking the UI thread.
        mainActivity.getPrefs().edit().putBoolean("tourDone", true).apply();
        if (AccountSync.isLoggedIn(mainActivity)) {
            // The sync runs on the single-thread executor, off the UI thread.
            BackgroundExecutors.singleExecutor.execute(new SyncResultTask(mainActivity, false, null));
        }
        if (this.showTour && mainActivity.tab == Screen.HOME && mainActivity.globeView && mainActivity.selectedDetail == null) {
            // The globe flag is cleared before the redraw so that the home screen is drawn without
            // it.
            mainActivity.globeView = false;
            ViewFactory.renderScreen(mainActivity, null);
        }
        return Unit.INSTANCE;
    }
}
