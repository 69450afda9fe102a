/*
 * Removes a shared link on the server and then cleans up locally, in two steps. Mode 0 posts the
 * link id and hands the response to a new mode-1 instance on the activity's handler. Mode 1 checks
 * the status and clears the trip's link reference. It then drops the id from the local
 * teilen-basis.json, refreshes HolidayStore and renders the screen again.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;

import java.io.File;

import org.json.JSONObject;

import a.Pair;
import u.StringUtils;

/** Teilen-Link loeschen oder aus gemeinsamer Planung austreten. */
public final class LinkDeleteTask implements Runnable {
    /**
     * 0 sends the request; any other value processes the response carried in payload.
     */
    public final int mode;
    /**
     * A Context in mode 0, and the server's Pair of status and JSON body in mode 1.
     */
    public final Object payload;
    public final HostActivity activity;
    /**
     * Selects which trip reference is cleared and which confirmation text is shown.
     */
    public final boolean shared;
    public final Trip trip;
    public final SharedLink link;

    public LinkDeleteTask(Context context, SharedLink link, HostActivity activity, boolean shared, Trip trip) {
        this.mode = 0;
        this.payload = context;
        this.link = link;
        this.activity = activity;
        this.shared = shared;
        this.trip = trip;
    }

    public LinkDeleteTask(Pair response, HostActivity activity, boolean shared, Trip trip, SharedLink link) {
        this.mode = 1;
        this.payload = response;
        this.activity = activity;
        this.shared = shared;
        this.trip = trip;
        this.link = link;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Pair pair;
                try {
                    pair = ApiClient.sendWithContext((Context) payload, "POST", "loeschen", new JSONObject().put("id", link.id));
                } catch (Exception e) {
                    JSONObject empty = new JSONObject();
                    // Any failure becomes status 0 with an empty body, so mode 1 shows the
                    // no-connection text instead of failing.
                    pair = new Pair(0, empty);
                }
                HostActivity activity = this.activity;
                Handler handler = activity.handler;
                handler.post(new LinkDeleteTask(pair, activity, this.shared, this.trip, this.link));
                return;
            }
            default: {
                Pair pair2 = (Pair) payload;
                HostActivity activity2 = this.activity;
                boolean shared = this.shared;
                Trip trip2 = this.trip;
                SharedLink link2 = this.link;
                int status = ((Number) pair2.first).intValue();
                // A 404 is handled like a 200, so the local cleanup still runs; any other status
                // leaves all local state untouched.
                if (status != 200 && status != 404) {
                    Object second = pair2.second;
                    String serverMsg = ((JSONObject) second).optString("fehler");
                    if (StringUtils.isBlank(serverMsg)) {
                        serverMsg = EventUtils.translate("Keine Verbindung zum Server.");
                    }
                    EventUtils.showToast(activity2, serverMsg);
                    return;
                }
                if (shared) {
                    trip2.shared = null;
                } else {
                    trip2.viewLink = null;
                }
                String linkId = link2.id;
                // Read, change and write happen under EventUtils.lock as one step; a missing or
                // unparsable file counts as an empty object and is written back as such.
                synchronized (EventUtils.lock) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(EventUtils.readFileText(new File(activity2.getNoBackupFilesDir(), "teilen-basis.json")));
                    } catch (Exception e) {
                        obj = new JSONObject();
                    }
                    obj.remove(linkId);
                    File file = new File(activity2.getNoBackupFilesDir(), "teilen-basis.json");
                    String string = obj.toString();
                    EventUtils.writeTextFile(file, string);
                }
                HolidayStore.instance.refresh(activity2);
                // Shared and collaborative, shared alone, and not shared each get their own
                // message.
                EventUtils.showToast(activity2, shared ? link2.collaborative ? EventUtils.translate("Gemeinsames Planen beendet") : EventUtils.translate("Ausgetreten, deine Kopie bleibt") : EventUtils.translate("Link gelöscht"));
                TripLayouts.renderScreen(activity2, null);
                return;
            }
        }
    }
}
