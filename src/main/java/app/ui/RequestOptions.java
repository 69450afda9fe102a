/*
 * Immutable holder for an ack JSON object, two colors and two mode flags.
 */
package app.ui;

import org.json.JSONObject;

public final class RequestOptions {
    public final JSONObject ack;
    public final int colorA;
    public final int colorB;
    public final boolean containerMode;
    public final boolean receivedMode;

    public RequestOptions(JSONObject ack, int colorA, int colorB, boolean containerMode, boolean receivedMode, int mask) {
        // Bit 8 of mask forces containerMode to false and bit 16 forces receivedMode to false,
        // whatever was passed in; other mask bits are ignored.
        if ((mask & 8) != 0) containerMode = false;
        if ((mask & 16) != 0) receivedMode = false;
        this.ack = ack;
        this.colorA = colorA;
        this.colorB = colorB;
        this.containerMode = containerMode;
        this.receivedMode = receivedMode;
    }
}
