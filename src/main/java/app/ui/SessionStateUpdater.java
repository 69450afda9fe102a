/*
 * Applies a finished refresh to the activity: it stores the saved JSON, items, title and
 * timestamp, and it clears loading and error. The screen is rendered again only if its view is
 * ready.
 */
package app.ui;

import java.util.ArrayList;

import m.Holder;

/** Übernimmt das Ergebnis nur, solange keine neuere Aktualisierung gestartet wurde. */
public final class SessionStateUpdater implements Runnable {
    public final int mode;
    public final HostActivity activity;
    public final Holder result;
    public final ArrayList items;
    public final String title;

    public SessionStateUpdater(int i, HostActivity activity, Holder result, ArrayList items, String title) {
        this.mode = i;
        this.activity = activity;
        this.result = result;
        this.items = items;
        this.title = title;
    }

    @Override
    public final void run() {
        // mode holds the generation the refresh started with; for example, a refresh started at 3
        // while refreshGeneration is now 4 has its result dropped.
        if (this.mode == TripLayouts.refreshGeneration) {
            HostActivity activity = this.activity;
            activity.savedJson = (String) this.result.value;
            activity.savedItems = this.items;
            activity.savedTitle = this.title;
            activity.savedAt = System.currentTimeMillis();
            activity.loading = false;
            activity.error = "";
            if (activity.viewReady) {
                TripLayouts.renderScreen(activity, null);
            }
        }
    }
}
