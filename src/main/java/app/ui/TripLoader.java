/*
 * Runs one of two share-server requests on the calling thread, chosen by kind. Kind 0 joins the
 * trip with id and key through POST "beitreten". Every other kind loads it through GET "reise".
 * Both turn any exception into status 0 with an empty JSON body. The result is then posted to the
 * activity's main handler: as BackgroundTask for the join, and as BackgroundTask2 kind 9, together
 * with the key, for the load.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import a.Pair;

/**
 * Server-Anfragen zu einer geteilten Reise: kind 0 tritt ihr bei, sonst wird die Reise geladen.
 * Die Antwort geht jeweils ueber den Haupt-Handler weiter.
 */
public final class TripLoader implements Runnable {
    public final String id;
    public final String key;
    public final MainActivity activity;
    public final Context context;
    public final int kind;

    public TripLoader(Context ctx, String id, String key, MainActivity activity, int kind) {
        this.kind = kind;
        this.context = ctx;
        this.id = id;
        this.key = key;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Context ctx = this.context;
        if (kind == 0) {
            String id = this.id;
            String key = this.key;
            Pair res;
            try {
                AccountSync accountSync = AccountSync.INSTANCE;
                res = AccountSync.shareRequest(ctx, "POST", "beitreten", new JSONObject().put("id", id).put("k", key));
            } catch (Exception e) {
                res = new Pair(0, new JSONObject());
            }
            MainActivity activity = this.activity;
            activity.mainHandler.post(new BackgroundTask(res, activity, id));
        } else {
            String id = this.id;
            String key = this.key;
            Pair res;
            try {
                AccountSync accountSync = AccountSync.INSTANCE;
                StringBuilder sb = new StringBuilder("reise?id=");
                sb.append(id).append("&k=");
                String path = sb.toString();
                // Only the key is URL-encoded, and the id is appended as it is. For example, id 7
                // and key "a b" give the path "reise?id=7&k=a%20b".
                String encodedKey = Uri.encode(key);
                res = AccountSync.shareRequest(ctx, "GET", path + encodedKey, null);
            } catch (Exception e2) {
                res = new Pair(0, new JSONObject());
            }
            MainActivity activity = this.activity;
            // The key goes along with the result, so the follow-up task has both id and key.
            activity.mainHandler.post(new BackgroundTask2(res, activity, id, key, 9));
        }
    }
}
