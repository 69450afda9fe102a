/*
 * Widget provider identical in flow to EventsWidget, but it passes selector 1 to WidgetUpdateTask.
 */
package uk.brivoto.reiseapps;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.ui.WidgetUpdateTask;

/** Plattform-Einstieg Reise-Widget; aktualisiert im Hintergrund-Thread. */
public final class TripWidget extends AppWidgetProvider {
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // The PendingResult keeps the update broadcast open while the background thread works.
        PendingResult pending = goAsync();
        new Thread(new WidgetUpdateTask(ctx, mgr, ids, pending, 1)).start();
    }
}
