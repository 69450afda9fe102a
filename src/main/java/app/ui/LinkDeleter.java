/*
 * Deletes a shared link in two steps using the same class. Kind 0 sends the delete request for the
 * entry's id. It then posts a kind 1 instance with the response, activity, flag, trip and entry to
 * the activity's main handler. Kind 1 treats status 200 or 404 as deleted: it clears a trip field,
 * removes the id from the no-backup file "teilen-basis.json", saves the trips, shows a toast and
 * re-renders. Any other status shows the server's error text or a connection message.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;

import java.io.File;

import org.json.JSONObject;

import a.Pair;
import regex.StringsKt;

/**
 * Loescht einen geteilten Link. kind 0 schickt die Anfrage an den Server, kind 1 wertet die
 * Antwort auf dem UI-Thread aus und entfernt den Eintrag aus "teilen-basis.json".
 */
public final class LinkDeleter implements Runnable {
    /** Context (kind 0) oder die Server-Antwort als Pair (kind 1) */
    public final Object payload;
    public final MainActivity activity;
    /**
     * When true, the trip's shared field is cleared and a leaving message is shown. When false,
     * viewLink is cleared and "Link gelöscht" is shown.
     */
    public final boolean leaving;
    public final Trip trip;
    public final ShareInfo entry;
    public final int kind;

    public LinkDeleter(Context payload, ShareInfo entry, MainActivity activity, boolean leaving, Trip trip) {
        this.kind = 0;
        this.payload = payload;
        this.entry = entry;
        this.activity = activity;
        this.leaving = leaving;
        this.trip = trip;
    }

    public LinkDeleter(Pair payload, MainActivity activity, boolean leaving, Trip trip, ShareInfo entry) {
        this.kind = 1;
        this.payload = payload;
        this.activity = activity;
        this.leaving = leaving;
        this.trip = trip;
        this.entry = entry;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            Context ctx = (Context) payload;
            ShareInfo entry = this.entry;
            Pair res;
            try {
                AccountSync accountSync = AccountSync.INSTANCE;
                // Any exception becomes status 0 with an empty body, which kind 1 reports as a
                // failure.
                res = AccountSync.shareRequest(ctx, "POST", "loeschen", new JSONObject().put("id", entry.id));
            } catch (Exception e) {
                res = new Pair(0, new JSONObject());
            }
            MainActivity activity = this.activity;
            Handler handler = activity.mainHandler;
            // The response is handled on the main handler, where the trip is changed and the toast
            // is shown.
            handler.post(new LinkDeleter(res, activity, leaving, trip, entry));

        } else {
            Pair res = (Pair) payload;
            MainActivity activity = this.activity;
            boolean leaving = this.leaving;
            Trip trip = this.trip;
            ShareInfo entry = this.entry;
            // A 404 also counts as deleted, so a link the server no longer knows is still removed
            // locally.
            if (((Number) res.first).intValue() == 200 || ((Number) res.first).intValue() == 404) {
                if (leaving) {
                    Trip t = trip;
                    t.shared = null;
                } else {
                    Trip t2 = trip;
                    t2.viewLink = null;
                }
                MainActivity ctx = activity;
                String shareId = entry.id;
                // The lock keeps the read, remove and write of the file together. A missing or
                // unreadable file starts from an empty object, so the write still produces valid
                // JSON.
                synchronized (EventHelper.lock) {
                    JSONObject base;
                    JSONObject obj;
                    try {
                        base = new JSONObject(EventHelper.readFileText(new File(ctx.getNoBackupFilesDir(), "teilen-basis.json")));
                    } catch (Exception e) {
                        base = new JSONObject();
                    }
                    obj = base;
                    obj.remove(shareId);
                    File file2 = new File(ctx.getNoBackupFilesDir(), "teilen-basis.json");
                    String content = obj.toString();

                    EventHelper.writeFileAtomically(file2, content);
                }
                TripStore tripStore = TripStore.INSTANCE;
                // Saved after the field was cleared, so the cleared link persists.
                tripStore.save(activity);
                MainActivity ctx2 = activity;
                String str;
                if (leaving) {
                    ShareInfo info = entry;
                    // When leaving, own picks the message: the owner ends shared planning, while
                    // others are told their copy remains.
                    if (info.own) {
                        str = EventHelper.formatText("Gemeinsames Planen beendet");
                    } else {
                        str = EventHelper.formatText("Ausgetreten, deine Kopie bleibt");
                    }
                } else {
                    str = EventHelper.formatText("Link gel\u00f6scht");
                }
                EventHelper.showToast(ctx2, str);
                AppUtils.renderScreen(activity, null);
            } else {
                JSONObject j = (JSONObject) res.second;
                MainActivity ctx3 = activity;
                String message = j.optString("fehler");
                // A missing "fehler" key gives an empty string from optString, which is blank, so
                // the connection message is used instead.
                if (StringsKt.isBlank(message)) {
                    message = EventHelper.formatText("Keine Verbindung zum Server.");
                }
                EventHelper.showToast(ctx3, message);
            }
        }
    }
}
