/*
 * Handles the confirm button of a delete dialog. It builds a JSON body with the room and entry id
 * and posts it through EventUtils.postJsonAsync to "loeschen". The busy flag goes with the
 * request, and every view and state reference is passed to RoomDeleteResultCallback for the reply.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONException;
import org.json.JSONObject;

import m.ObjectRef;

// Confirms deleting an entry in a room and sends the request.
public final class RoomDeleteListener implements DialogInterface.OnClickListener {
    public final String room;
    public final String id;
    public final ObjectRef stateRef;
    public final HostActivity activity;
    /**
     * Given both to postJsonAsync and to the result callback.
     */
    public final m.j_2 busy;
    public final ScrollView scrollView;
    public final LinearLayout container;
    public final ObjectRef viewRef;
    public final m.j_2 flag;

    public RoomDeleteListener(LinearLayout container, ScrollView scrollView, String room, String id, m.j_2 busy, m.j_2 flag, ObjectRef stateRef, ObjectRef viewRef, HostActivity activity) {
        this.room = room;
        this.id = id;
        this.stateRef = stateRef;
        this.activity = activity;
        this.busy = busy;
        this.scrollView = scrollView;
        this.container = container;
        this.viewRef = viewRef;
        this.flag = flag;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        try {
            JSONObject body = new JSONObject().put("raum", this.room).put("id", this.id);
            // Nothing here handles the reply; RoomDeleteResultCallback receives the same state
            // cells and views.
            EventUtils.postJsonAsync(this.activity, this.busy, "POST", "loeschen", body, new RoomDeleteResultCallback(this.container, this.scrollView, this.id, this.room, this.flag, this.busy, this.stateRef, this.viewRef, this.activity));
        } catch (JSONException e) {
            // onClick cannot declare JSONException, so it is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception be thrown without a throws clause on
        // the caller.
        throw (T) thrown;
    }
}
