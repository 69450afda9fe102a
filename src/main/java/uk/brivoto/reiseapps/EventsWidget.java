/*
 * Widget provider that runs the update work for the given widget ids on a new thread through
 * WidgetUpdateTask with selector 0.
 */
package uk.brivoto.reiseapps;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.ui.WidgetUpdateTask;

/** Plattform-Einstieg Veranstaltungs-Widget; aktualisiert im Hintergrund-Thread. */
public final class EventsWidget extends AppWidgetProvider {
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // goAsync keeps the broadcast alive after onUpdate returns; the PendingResult is handed to
        // the task because the background thread is where it has to be finished.
        PendingResult pending = goAsync();
        new Thread(new WidgetUpdateTask(ctx, mgr, ids, pending, 0)).start();
    }
}
