/*
 * Runnable that copies a finished load's status, items and message onto the activity, stamps the
 * time, and resets restoredFlag and locationMessage. It re-renders the screen only while the city
 * picker is open.
 */
package app.ui;

import java.util.ArrayList;

public final class UpdateTask implements Runnable {
    public final int generation;
    public final MainActivity activity;
    public final m.m_2 holder;
    public final ArrayList items;
    public final String message;

    public UpdateTask(int loadGeneration, MainActivity activity, m.m_2 status,
               ArrayList items, String message) {
        this.generation = loadGeneration;
        this.activity = activity;
        this.holder = status;
        this.items = items;
        this.message = message;
    }

    @Override
    public final void run() {
        // Nur übernehmen, wenn kein neuerer Ladevorgang begonnen hat.
        if (this.generation == AppUtils.loadGeneration) {
            this.activity.lastStatus = (String) this.holder.b;
            activity.pendingItems = items;
            activity.pendingMessage = message;
            activity.lastTimestamp = System.currentTimeMillis();
            activity.restoredFlag = false;
            activity.locationMessage = "";
            if (activity.cityPickerOpen)
                AppUtils.renderScreen(activity, null);
        }
    }
}
