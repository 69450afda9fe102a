/*
 * Handles the confirm button of a report dialog. It reads the reason from the input field at click
 * time, builds a JSON body of room, id and that reason, and posts it through
 * EventUtils.postJsonAsync to "melden". The busy flag goes with the request. The layout, state
 * cells and the message object are handed to RoomReportResultCallback, which handles the reply.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONException;
import org.json.JSONObject;

import m.ObjectRef;

// Sends a report for an entry in a room together with the typed reason.
public final class RoomReportListener implements DialogInterface.OnClickListener {
    public final String room;
    public final String id;
    public final EditText reasonInput;
    /**
     * Not sent in the request body; it is only passed on to the result callback.
     */
    public final JSONObject message;
    public final ObjectRef stateRef;
    public final HostActivity activity;
    public final ScrollView scrollView;
    public final LinearLayout container;
    public final ObjectRef viewRef;
    public final m.j_2 flag;
    public final m.j_2 busy;

    public RoomReportListener(String room, String id, EditText reasonInput, JSONObject message, ObjectRef stateRef, HostActivity activity, ScrollView scrollView, LinearLayout container, ObjectRef viewRef, m.j_2 flag, m.j_2 busy) {
        this.room = room;
        this.id = id;
        this.reasonInput = reasonInput;
        this.message = message;
        this.stateRef = stateRef;
        this.activity = activity;
        this.scrollView = scrollView;
        this.container = container;
        this.viewRef = viewRef;
        this.flag = flag;
        this.busy = busy;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        try {
            // The text is read when the button is pressed, so an empty field sends an empty
            // "grund" value.
            JSONObject body = new JSONObject().put("raum", room).put("id", id).put("grund", reasonInput.getText().toString());
            EventUtils.postJsonAsync(activity, busy, "POST", "melden", body, new RoomReportResultCallback(container, scrollView, id, room, flag, busy, stateRef, viewRef, message, activity));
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
