/*
 * Click listener for an Event whose behavior is fixed by which constructor built it. The
 * (activity, event) constructor opens the event inside the app, and the (event, activity)
 * constructor opens the event's url in an external viewer.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class ClickHandler implements View.OnClickListener {

    public final int kind;
    public final HostActivity activity;
    public final Event trip;

    public ClickHandler(HostActivity activity, Event eventInfo) {
        this.kind = 0;
        this.activity = activity;
        this.trip = eventInfo;
    }

    public ClickHandler(Event eventInfo, HostActivity activity) {
        this.kind = 1;
        this.trip = eventInfo;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The constructors only ever set kind to 0 or 1, so default handles kind 1.
        switch (this.kind) {
            case 0:
                TripLayouts.openEvent(this.activity, this.trip);
                return;
            default: {
                HostActivity activity = this.activity;
                Event event = this.trip;
                String link = event.url.startsWith("http") ? event.url : "https://" + event.url;
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link)));
                } catch (Exception e) {
                    // If starting the VIEW intent fails, for instance when no app can handle it, a
                    // translated toast is shown instead of crashing.
                    EventUtils.showToast(activity, EventUtils.translate("Webseite lässt sich nicht öffnen."));
                }
                return;
            }
        }
    }
}
