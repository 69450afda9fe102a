/*
 * Builds one of two UI actions behind a single l.a_2 callback, picked by kind. The chat branch
 * redraws the composer from the account JSON, and the train branch checks a PlanItem and queues a
 * query. Both constructors fill the same shared fields with different types, so every cast in b()
 * must match the constructor that built the instance. Both branches read the m.j_2 busy and ready
 * flags through their a field and pass them on to the listeners or task they create. b() always
 * returns a.g_2.c.
 */
package app.ui;

import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ChatComposer implements l.a_2 {
    // 0: builds the chat input area, otherwise: starts a live train data query
    public final int kind;
    public final LinearLayout container;
    /**
     * Kind 0: an m.n_2 whose b field holds the account JSONObject, or null. Kind 1: the status
     * TextView that gets the missing-data message.
     */
    public final Object stateOrStatus;
    public final HostActivity activity;
    /**
     * Kind 0: an m.n_2 handed to the Save, Send and rename listeners. Kind 1: the first label
     * TextView passed to the query task.
     */
    public final Object refOrLabel;
    public final m.j_2 busy;
    /**
     * Kind 0: the room String given to each SendClickListener. Kind 1: an extra m.j_2 flag for the
     * query task.
     */
    public final Serializable roomOrFlag;
    /**
     * Kind 0: the ScrollView around the message list. Kind 1: a third label TextView.
     */
    public final View scrollOrLabel;
    /**
     * Kind 0: a second m.n_2 for SendClickListener. Kind 1: the second label TextView.
     */
    public final Object extraRefOrLabel;
    /**
     * Kind 0: the LinearLayout of messages. Kind 1: the PlanItem to query.
     */
    public final Object listOrItem;
    public final m.j_2 ready;

    public ChatComposer(LinearLayout container, m.n_2 state, HostActivity activity, m.n_2 nameRef, m.j_2 busy, String room, ScrollView scrollView, m.n_2 extraRef, LinearLayout messages,
            m.j_2 ready) {
        kind = 0;
        this.container = container;
        stateOrStatus = state;
        this.activity = activity;
        refOrLabel = nameRef;
        this.busy = busy;
        roomOrFlag = room;
        scrollOrLabel = scrollView;
        extraRefOrLabel = extraRef;
        listOrItem = messages;
        this.ready = ready;
    }

    /**
     * The parameter order differs from the kind 0 constructor: flag lands in roomOrFlag and
     * thirdLabel in scrollOrLabel, and the query branch casts them back that way.
     */
    public ChatComposer(m.j_2 busy, m.j_2 ready, PlanItem item, TextView status, HostActivity activity, LinearLayout container, TextView firstLabel, TextView secondLabel, m.j_2 flag, TextView thirdLabel) {
        kind = 1;
        this.busy = busy;
        this.ready = ready;
        listOrItem = item;
        stateOrStatus = status;
        this.activity = activity;
        this.container = container;
        refOrLabel = firstLabel;
        extraRefOrLabel = secondLabel;
        roomOrFlag = flag;
        scrollOrLabel = thirdLabel;
    }

    @Override
    public final Object b() {
        // Any Throwable, including a checked one from URLEncoder.encode, leaves b() as the same
        // exception object through sneakyThrow.
        try {
            switch (this.kind) {
                case 0:
                    ViewGroup viewGroup = this.container;
                    // The container is cleared first, so each call replaces the earlier rows;
                    // without this, repeated calls would stack composers.
                    viewGroup.removeAllViews();
                    m.n_2 logged = (m.n_2) this.stateOrStatus;
                    JSONObject current = (JSONObject) logged.b;
                    // With no account JSON the container stays empty after the clear.
                    if (current == null) {
                        return a.g_2.c;
                    }
                    HostActivity hostActivity = this.activity;
                    // A user who is not signed in only gets a read-only notice and a login row,
                    // with no input field.
                    if (!current.optBoolean("angemeldet")) {
                        viewGroup.addView(TripLayouts.createTextView(hostActivity, EventUtils.translate("Lesen kann jede und jeder. Zum Schreiben brauchst du ein Konto (Passkey oder Google)."), 13.0f, hostActivity.palette().muted, false));
                        ViewGroup viewGroupCreateRow = TripLayouts.createRow(hostActivity);
                        viewGroupCreateRow.addView(ButtonFactory.createButton(hostActivity, EventUtils.translate("🔐 Anmelden"), true, new LoginClickListener(hostActivity, 0)), TripLayouts.makeLayoutParams(hostActivity, -2, 0, 0, 0, 0, 0, 62));
                        viewGroup.addView(viewGroupCreateRow, TripLayouts.makeLayoutParams(hostActivity, 0, 0, 0, 6, 0, 0, 55));
                    } else {
                        // A blocked account gets its notice and returns at once, so no name or
                        // message field is built.
                        if (current.optBoolean("gesperrt")) {
                            viewGroup.addView(TripLayouts.createTextView(hostActivity, EventUtils.translate("Dein Konto kann in den Chaträumen nicht mehr schreiben."), 13.0f, hostActivity.palette().muted, false));
                            return a.g_2.c;
                        }
                        String strOptString = current.optString("name");
                        m.g_2.d(strOptString, "optString(...)");
                        // When u.i_2.G holds for the name, a name-entry row is shown instead of
                        // the message composer.
                        if (u.i_2.G(strOptString)) {
                            viewGroup.addView(TripLayouts.createTextView(hostActivity, EventUtils.translate("Wähle zuerst einen Namen, unter dem andere deine Nachrichten sehen (2 bis 24 Zeichen, nicht dein echter Name nötig):"), 13.0f, hostActivity.palette().muted, false));
                            LinearLayout viewGroupCreateRow2 = TripLayouts.createRow(hostActivity);
                            viewGroupCreateRow2.setGravity(16);
                            EditText editText = new EditText(hostActivity);
                            // Caps input at 24 characters, the upper end of the range named in the
                            // prompt.
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
                            editText.setSingleLine();
                            editText.setTextColor(hostActivity.palette().text);
                            viewGroupCreateRow2.addView(editText, new LinearLayout.LayoutParams(0, -2, 1.0f));
                            // The Save handler gets the field, the account JSON, the refOrLabel
                            // holder and the busy flag, so it can act on the account state shared
                            // with this composer.
                            viewGroupCreateRow2.addView(ButtonFactory.createButton(hostActivity, EventUtils.translate("Speichern"), true, new ActionHandler(editText, current, (m.n_2) this.refOrLabel, hostActivity, this.busy)), TripLayouts.makeLayoutParams(hostActivity, -2, 0, 8, 0, 0, 0, 58));
                            viewGroup.addView(viewGroupCreateRow2);
                        } else {
                            LinearLayout viewGroupCreateRow3 = TripLayouts.createRow(hostActivity);
                            viewGroupCreateRow3.setGravity(80);
                            EditText editText2 = new EditText(hostActivity);
                            editText2.setHint(EventUtils.translate("Nachricht an alle in diesem Raum"));
                            editText2.setHintTextColor(hostActivity.palette().muted);
                            editText2.setTextColor(hostActivity.palette().text);
                            // Messages are capped at 500 characters, and the field grows to at
                            // most 4 lines.
                            editText2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
                            editText2.setInputType(147457);
                            editText2.setMaxLines(4);
                            viewGroupCreateRow3.addView(editText2, new LinearLayout.LayoutParams(0, -2, 1.0f));
                            // A new flag on each rebuild, shared only with this Send listener.
                            m.j_2 boolRef = new m.j_2();
                            viewGroupCreateRow3.addView(ButtonFactory.createButton(hostActivity, EventUtils.translate("Senden"), true, new SendClickListener(editText2, (LinearLayout) this.listOrItem, (ScrollView) this.scrollOrLabel, (String) this.roomOrFlag, boolRef, this.ready, this.busy, (m.n_2) this.refOrLabel, (m.n_2) this.extraRefOrLabel, logged, current, hostActivity)), TripLayouts.makeLayoutParams(hostActivity, -2, 0, 8, 0, 0, 0, 58));
                            viewGroup.addView(viewGroupCreateRow3);
                            ViewGroup viewGroupCreateRow4 = TripLayouts.createRow(hostActivity);
                            // The name comes from the JSON read in this call, so a new name shows
                            // only after b() runs again.
                            viewGroupCreateRow4.addView(TripLayouts.createTextView(hostActivity, EventUtils.translate("Du schreibst als {0}.", current.optString("name")) + "  ", 12.0f, hostActivity.palette().muted, false));
                            View viewCreateTextView = TripLayouts.createTextView(hostActivity, EventUtils.translate("Name ändern"), 12.0f, hostActivity.palette().accent, true);
                            viewCreateTextView.setOnClickListener(new ClickListener(current, (m.n_2) this.refOrLabel, 0));
                            viewGroupCreateRow4.addView(viewCreateTextView);
                            viewGroup.addView(viewGroupCreateRow4, TripLayouts.makeLayoutParams(hostActivity, 0, 0, 0, 4, 0, 0, 55));
                        }
                    }
                    return a.g_2.c;
                default:
                    m.j_2 boolRef2 = this.busy;
                    // Runs only when busy is false and ready is true; otherwise the call does
                    // nothing, not even a status message.
                    if (!boolRef2.a && this.ready.a) {
                        Pattern patternCompile = Pattern.compile("\\d");
                        m.g_2.d(patternCompile, "compile(...)");
                        PlanItem planItem = (PlanItem) this.listOrItem;
                        String str = planItem.number;
                        m.g_2.e(str, "input");
                        // True if the train number has any digit anywhere.
                        boolean zFind = patternCompile.matcher(str).find();
                        TextView textView = (TextView) this.stateOrStatus;
                        // With no digit in the number, carrier and to must both pass u.i_2.G's
                        // check; from and startTime are always checked. Example: number "RE 5" has
                        // a digit, so only from and startTime matter. Number "RE" with u.i_2.G
                        // true for to gets the message.
                        if ((!zFind && (u.i_2.G(planItem.carrier) || u.i_2.G(planItem.to))) || u.i_2.G(planItem.from) || u.i_2.G(planItem.startTime())) {
                            textView.setText(EventUtils.translate("Für Live-Daten bitte Zugnummer, Von und Abfahrt mit Uhrzeit eintragen."));
                        } else {
                            // Set before queuing, so further calls hit the guard above and do
                            // nothing.
                            boolRef2.a = true;
                            HostActivity hostActivity2 = this.activity;
                            // Every value is UTF-8 encoded. ab is always cut through u.i_2.R to
                            // 16. An end shorter than 16 characters, say 10, sends an empty
                            // "&an=".
                            String str2 = "nr=" + URLEncoder.encode(planItem.number, "UTF-8") + "&von=" + URLEncoder.encode(planItem.from, "UTF-8") + "&nach=" + URLEncoder.encode(planItem.to, "UTF-8") + "&ab=" + URLEncoder.encode(u.i_2.R(planItem.start, 16), "UTF-8") + "&an=" + URLEncoder.encode(planItem.end.length() >= 16 ? u.i_2.R(planItem.end, 16) : "", "UTF-8");
                            // Throws NullPointerException on a null activity before the task is
                            // queued.
                            hostActivity2.getClass();
                            // The query runs as a TrainQueryTask submitted to Background.pool, not
                            // inside b(). The task gets both flags, the status view, container,
                            // labels and item.
                            Background.pool.execute(new TrainQueryTask(str2, hostActivity2, boolRef2, this.ready, textView, this.container, (TextView) this.refOrLabel, (TextView) this.extraRefOrLabel, planItem, (m.j_2) this.roomOrFlag, (TextView) this.scrollOrLabel));
                        }
                    }
                    return a.g_2.c;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as UnsupportedEncodingException without wrapping them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
