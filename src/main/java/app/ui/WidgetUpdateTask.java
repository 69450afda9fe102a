/*
 * Runnable that refreshes home-screen widgets off the receiver's thread: kind 0 updates event
 * widgets through EventHelper, any other kind updates trip widgets through AppUtils, both with the
 * application context. Any Throwable from the update is swallowed, so pendingResult.finish() is
 * reached on every path and the asynchronous broadcast is always ended.
 */
package app.ui;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;

import uk.brivoto.reiseapps.EventsWidget;
import uk.brivoto.reiseapps.TripWidget;

public final class WidgetUpdateTask implements Runnable {
    public final int kind;
    public final Context context;
    public final AppWidgetManager manager;
    public final int[] widgetIds;
    /**
     * Must be finished exactly once; finish() comes after the try block so errors cannot skip it.
     */
    public final BroadcastReceiver.PendingResult pendingResult;

    public WidgetUpdateTask(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, BroadcastReceiver.PendingResult pendingResult, int kind) {
        this.kind = kind;
        this.context = context;
        this.manager = appWidgetManager;
        this.widgetIds = appWidgetIds;
        this.pendingResult = pendingResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Context context = this.context;
        switch (this.kind) {
            case 0:
                try {
                    // Reading the static field makes sure the widget class is initialized
                    int flags = EventsWidget.flags;
                    Context applicationContext = context.getApplicationContext();
                    EventHelper.updateEventWidget(applicationContext, this.manager, this.widgetIds);
                } catch (Throwable ignored) {
                }
                // Runs even when the update threw, because the catch above discards every
                // Throwable.
                this.pendingResult.finish();
                return;
            default:
                try {
                    // Reads TripWidget.flags in the same way as the EventsWidget branch.
                    int flags = TripWidget.flags;
                    Context applicationContext = context.getApplicationContext();
                    AppUtils.updateTripWidgets(applicationContext, this.manager, this.widgetIds);
                } catch (Throwable ignored) {
                }
                this.pendingResult.finish();
                return;
        }
    }
}
