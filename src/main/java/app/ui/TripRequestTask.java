/*
 * Runs a network call for a shared trip and hands the result to MainActivity's handler, so the
 * follow-up work runs through that handler. Mode 0 sends a join POST with the trip id and key in a
 * JSON body and posts a TripJob of kind 15, which TripJob handles in its default branch. Every
 * other mode fetches the trip with a GET and posts a BackgroundWork of kind 13. Any exception
 * becomes a response built with status 0 and an empty JSON body, so the follow-up always runs.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public final class TripRequestTask implements Runnable {

    /**
     * Selects the request: 0 joins the trip, and every other value fetches it.
     */
    public final int mode;
    public final Context context;
    public final String tripId;
    public final String key;
    public final MainActivity host;

    public TripRequestTask(Context context, String tripId, String key, MainActivity host, int mode) {
        this.mode = mode;
        this.context = context;
        this.tripId = tripId;
        this.key = key;
        this.host = host;
    }

    @Override
    public final void run() {
        Context context = this.context;
        switch (mode) {
            case 0: {
                String tripId = this.tripId;
                String key = this.key;
                a.b_2 response;
                try {
                    m.g_2.b(context);
                    // The trip id and key travel inside the JSON body, so neither needs URL
                    // encoding here.
                    response = ApiClient.request(context, "POST", "beitreten", new JSONObject().put("id", tripId).put("k", key));
                } catch (Exception ignored) {
                    JSONObject emptyBody = new JSONObject();
                    response = new a.b_2(0, emptyBody);
                }
                MainActivity host = this.host;
                host.handler.post(new TripJob(response, host, tripId, 15));
                return;
            }
            default: {
                String tripId = this.tripId;
                String key = this.key;
                a.b_2 response;
                try {
                    m.g_2.b(context);
                    // Only the key is URI-encoded; the trip id is put into the query string
                    // exactly as given.
                    response = ApiClient.request(context, "GET", "reise?id=" + tripId + "&k=" + Uri.encode(key), null);
                } catch (Exception ignored) {
                    JSONObject emptyBody = new JSONObject();
                    response = new a.b_2(0, emptyBody);
                }
                MainActivity host = this.host;
                host.handler.post(new BackgroundWork(response, host, tripId, key, 13));
                return;
            }
        }
    }
}
