package app.ui;

import org.json.JSONObject;

/**
 * A JSON object with a type, an index and two flags.
 * The last constructor argument is a bit mask: 8 leaves compact false, 16 leaves locked false.
 */
public final class JsonItem {
    public final JSONObject json;
    public final int type;
    public final int index;
    public final boolean compact;
    public final boolean locked;

    public JsonItem(JSONObject json, int type, int index, boolean compact, boolean locked, int defaults) {
        // Bit 8 forces compact to false and bit 16 forces locked to false, whatever was passed.
        // For example, defaults 24 clears both.
        boolean compactValue = (defaults & 8) != 0 ? false : compact;
        boolean lockedValue = (defaults & 16) != 0 ? false : locked;
        this.json = json;
        this.type = type;
        this.index = index;
        this.compact = compactValue;
        this.locked = lockedValue;
    }
}
