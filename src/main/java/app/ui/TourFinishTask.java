/*
 * Ends the intro tour. It removes the tour view, stores tourDone in preferences, starts a
 * background sync when ApiClient.needsSync says so, and redraws the home screen once if a refresh
 * is pending.
 */
package app.ui;

import core.Unit;
import functions.Task;

public final class TourFinishTask implements Task {
    public final AppContext app;
    public final boolean showTour;

    public TourFinishTask(AppContext app, boolean showTour) {
        this.app = app;
        this.showTour = showTour;
    }

    @Override
    public final Object call() {
        AppContext app = this.app;
        app.setTourView$app_release(null);
        app.prefs().edit().putBoolean("tourDone", true).apply();
        if (ApiClient.needsSync(app)) {
            Workers.background.execute(new SyncRunnable(app, false, null));
        }
        // Redraws only when showTour is set, the home tab is showing, a refresh is pending and no
        // overlay is open. refreshOnHome is cleared first, so this happens at most once.
        if (this.showTour && app.currentTab == Tab.HOME && app.refreshOnHome && app.overlay == null) {
            app.refreshOnHome = false;
            TripLayouts.renderScreen(app, null);
        }
        return Unit.INSTANCE;
    }
}
