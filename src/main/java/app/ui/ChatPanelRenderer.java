/*
 * Rebuilds a chat room's input panel inside the given container each time execute runs, choosing
 * what to show from the user JSON currently in the user holder. A null user leaves the panel
 * empty. A user without "angemeldet" gets a notice and a chip running MenuAction 0. A user with
 * "gesperrt" gets only a notice. A blank "name" gets a name-entry row saved through ActionTask,
 * and anyone else gets a message field, a send chip wired to RoomRequestTask, and a line with
 * their name and a rename link.
 */
package app.ui;

import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

import arrays.BooleanFlag;
import arrays.Intrinsics;
import arrays.ObjectHolder;
import base.Unit;
import functions.ActionCallback;
import regex.StringUtils;

public final class ChatPanelRenderer implements ActionCallback {
    public final ObjectHolder user;
    public final ObjectHolder nameRef;
    public final ObjectHolder sendRef;
    public final LinearLayout sendLayout;
    public final LinearLayout container;
    public final ScrollView scroll;
    public final HostActivity host;
    public final String text;
    public final BooleanFlag sendHolder;
    public final BooleanFlag nameHolder;

    public ChatPanelRenderer(LinearLayout container, ObjectHolder user, HostActivity host,
                      ObjectHolder nameRef, BooleanFlag nameHolder, String text,
                      ScrollView scroll, ObjectHolder sendRef, LinearLayout sendLayout,
                      BooleanFlag sendHolder) {
        this.container = container;
        this.user = user;
        this.host = host;
        this.nameRef = nameRef;
        this.nameHolder = nameHolder;
        this.text = text;
        this.scroll = scroll;
        this.sendRef = sendRef;
        this.sendLayout = sendLayout;
        this.sendHolder = sendHolder;
    }

    @Override
    public Object execute() {
        LinearLayout layout = this.container;
        // Clearing first makes repeated calls replace the panel instead of adding to it. It also
        // runs before the null check, so a null user ends with an empty container.
        layout.removeAllViews();
        JSONObject user = (JSONObject) this.user.element;
        if (user == null) {
            return Unit.INSTANCE;
        }
        HostActivity host = this.host;
        ObjectHolder userHolder = this.user;
        ObjectHolder name = this.nameRef;
        BooleanFlag nameBusy = this.nameHolder;
        LinearLayout sendRow = this.sendLayout;
        ScrollView scroll = this.scroll;
        String threadId = this.text;
        BooleanFlag sendBusy = this.sendHolder;
        // The checks run in this order, so a user without "angemeldet" sees the first notice even
        // if "gesperrt" is set. The name check is reached only when "angemeldet" is true and
        // "gesperrt" is false.
        if (!user.optBoolean("angemeldet")) {
            layout.addView(AppUtils.createTextView(host, EventHelper.formatText("Lesen kann jede und jeder. Zum Schreiben brauchst du ein Konto (Passkey oder Google)."), 13.0f, host.getStyles().mutedColor, false));
            LinearLayout loginRow = AppUtils.createRow(host);
            View loginChip = AppListViews.createChip(host, EventHelper.formatText("🔐 Anmelden"), true, new MenuAction(host, 0));
            loginRow.addView(loginChip, AppUtils.marginParams(host, -2, 0, 0, 0, 0, 0, 62));
            layout.addView(loginRow, AppUtils.marginParams(host, 0, 0, 0, 6, 0, 0, 55));
        } else if (user.optBoolean("gesperrt")) {
            layout.addView(AppUtils.createTextView(host, EventHelper.formatText("Dein Konto kann in den Chaträumen nicht mehr schreiben."), 13.0f, host.getStyles().mutedColor, false));
        } else {
            String userName = user.optString("name");
            // A missing "name" comes back from optString as an empty string, which isBlank treats
            // as blank, so it also leads to the name-entry row.
            Intrinsics.checkNotNullExpressionValue(userName, "optString(...)");
            if (StringUtils.isBlank(userName)) {
                layout.addView(AppUtils.createTextView(host, EventHelper.formatText("Wähle zuerst einen Namen, unter dem andere deine Nachrichten sehen (2 bis 24 Zeichen, nicht dein echter Name nötig):"), 13.0f, host.getStyles().mutedColor, false));
                LinearLayout nameRow = AppUtils.createRow(host);
                nameRow.setGravity(16);
                EditText nameField = new EditText(host);
                // Limits typing to 24 characters, the upper bound stated in the prompt above.
                nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
                nameField.setSingleLine();
                nameField.setTextColor(host.getStyles().textColor);
                nameRow.addView(nameField, new LinearLayout.LayoutParams(0, -2, 1.0f));
                // ActionTask receives the field itself, the user JSON, the name holder and the
                // name busy flag. It can therefore read whatever was typed at the moment the chip
                // is clicked, not the empty text present at render time.
                nameRow.addView(AppListViews.createChip(host, EventHelper.formatText("Speichern"), true, new ActionTask(nameField, user, name, host, nameBusy)), AppUtils.marginParams(host, -2, 0, 8, 0, 0, 0, 58));
                layout.addView(nameRow);
            } else {
                LinearLayout messageRow = AppUtils.createRow(host);
                messageRow.setGravity(80);
                EditText messageField = new EditText(host);
                messageField.setHint(EventHelper.formatText("Nachricht an alle in diesem Raum"));
                messageField.setHintTextColor(host.getStyles().mutedColor);
                messageField.setTextColor(host.getStyles().textColor);
                // Input is capped at 500 characters as typed, and the field shows at most four
                // lines.
                messageField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
                messageField.setInputType(147457);
                messageField.setMaxLines(4);
                messageRow.addView(messageField, new LinearLayout.LayoutParams(0, -2, 1.0f));
                // A new flag is made on every render, so it belongs to this one send chip.
                // sendBusy comes from the constructor and is the same object across renders.
                BooleanFlag sendBusy2 = new BooleanFlag();
                // RoomRequestTask gets the field, the sendLayout row and scroll view, the stored
                // text as threadId, both send flags, the name state, both holders, the user JSON
                // and the host. The send action thus has the state this renderer was built with.
                View sendChip = AppListViews.createChip(host, EventHelper.formatText("Senden"), true, new RoomRequestTask(messageField, sendRow, scroll, threadId, sendBusy2, sendBusy, nameBusy, name, this.sendRef, userHolder, user, host));
                messageRow.addView(sendChip, AppUtils.marginParams(host, -2, 0, 8, 0, 0, 0, 58));
                layout.addView(messageRow);
                LinearLayout infoRow = AppUtils.createRow(host);
                // Reads "name" again from the JSON already found non-blank above, so the line
                // shows the name messages will carry.
                String writingAs = EventHelper.formatText("Du schreibst als {0}.", user.optString("name"));
                infoRow.addView(AppUtils.createTextView(host, writingAs + "  ", 12.0f, host.getStyles().mutedColor, false));
                View renameView = AppUtils.createTextView(host, EventHelper.formatText("Name ändern"), 12.0f, host.getStyles().accentColor, true);
                // ClickAction with code 0 gets the same user JSON and name holder that the
                // name-entry path uses.
                renameView.setOnClickListener(new ClickAction(user, name, 0));
                infoRow.addView(renameView);
                layout.addView(infoRow, AppUtils.marginParams(host, 0, 0, 0, 4, 0, 0, 55));
            }
        }
        return Unit.INSTANCE;
    }
}
