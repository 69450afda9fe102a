/*
 * Sends a message to a room or reloads the room, depending on which constructor built the task.
 * Send mode posts the trimmed input text, and load mode issues a GET for the room. Both modes call
 * EventHelper.runRequest and give the response to a RoomResultHandler built from the same list,
 * scroll view, room and Ref holders.
 */
package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

import arrays.BooleanRef;
import arrays.ObjectRef;
import functions.Function0;
import lang.Unit;
import regex.StringsKt;

public final class RoomRequestTask implements Function0 {
    public final int $r8$classId;
    /**
     * Holds an EditText in send mode and an ObjectRef in load mode. extra likewise holds a
     * JSONObject or an ObjectRef, and invoke casts both according to the selector.
     */
    public final Object input;
    public final BooleanRef busy;
    public final String room;
    public final ScrollView scroll;
    public final Object extra;
    public final ObjectRef firstRef;
    public final ObjectRef secondRef;
    public final LinearLayout list;
    public final MainActivity activity;
    public final ObjectRef thirdRef;
    public final BooleanRef flag;
    public final BooleanRef requestBusy;

    /**
     * Builds the send task, with the selector fixed to 0.
     */
    public RoomRequestTask(EditText input, LinearLayout list, ScrollView scroll, String room, BooleanRef busy, BooleanRef flag, BooleanRef requestBusy, ObjectRef firstRef, ObjectRef secondRef, ObjectRef thirdRef, JSONObject extra, MainActivity activity) {
        this.$r8$classId = 0;
        this.input = input;
        this.busy = busy;
        this.room = room;
        this.scroll = scroll;
        this.extra = extra;
        this.firstRef = firstRef;
        this.secondRef = secondRef;
        this.list = list;
        this.activity = activity;
        this.thirdRef = thirdRef;
        this.flag = flag;
        this.requestBusy = requestBusy;
    }

    /**
     * Builds the load task, with the selector fixed to 1. input and extra must be ObjectRef
     * holders because invoke casts them that way.
     */
    public RoomRequestTask(LinearLayout list, ScrollView scroll, String room, BooleanRef busy, BooleanRef flag, BooleanRef requestBusy, ObjectRef firstRef, ObjectRef secondRef, ObjectRef thirdRef, ObjectRef input, ObjectRef extra, MainActivity activity) {
        this.$r8$classId = 1;
        this.room = room;
        this.firstRef = firstRef;
        this.list = list;
        this.activity = activity;
        this.busy = busy;
        this.flag = flag;
        this.secondRef = secondRef;
        this.thirdRef = thirdRef;
        this.input = input;
        this.extra = extra;
        this.scroll = scroll;
        this.requestBusy = requestBusy;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.$r8$classId) {
                case 0: {
                    EditText input = (EditText) this.input;
                    BooleanRef sending = this.busy;
                    String text = StringsKt.trim(input.getText().toString()).toString();
                    // Empty or whitespace-only text is ignored, and so is any send while busy is
                    // still true. Setting the flag before the request starts stops a second tap
                    // from posting the same text twice.
                    if (text.length() != 0 && !sending.element) {
                        sending.element = true;
                        JSONObject body = new JSONObject().put("raum", this.room).put("text", text);
                        // Send mode passes requestBusy to runRequest while load mode passes busy,
                        // so the holder given to runRequest differs between the two modes.
                        EventHelper.runRequest(this.activity, this.requestBusy, "POST", "senden", body, new RoomResultHandler(input, this.list, this.scroll, this.room, sending, this.flag, this.requestBusy, this.firstRef, this.secondRef, this.thirdRef, (JSONObject) this.extra, this.activity));
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    // For room "abc" the path is "raum?r=abc"; the room string is appended
                    // unchanged.
                    String str = "raum?r=".concat(this.room);
                    MainActivity mainActivity = this.activity;
                    EventHelper.runRequest(mainActivity, this.busy, "GET", str, null, new RoomResultHandler(this.list, this.scroll, this.room, this.busy, this.flag, this.requestBusy, this.firstRef, this.secondRef, this.thirdRef, (ObjectRef) this.input, (ObjectRef) this.extra, mainActivity));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword here only satisfies the compiler's
            // return-path check.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject.put) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at runtime, so the original throwable passes through
        // unwrapped.
        throw (T) thrown;
    }
}
