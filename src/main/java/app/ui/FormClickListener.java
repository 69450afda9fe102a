/*
 * Handles taps for two forms, chosen by the action code set by the constructor: reporting a
 * message, or validating and sending an event form. The nine generic slots hold different widgets
 * and values for each action and are cast back in onClick. On the send path, the fields are
 * checked in order (name and city, then dates, then link), a JSON payload is built, and the
 * request runs on BackgroundExecutors.networkExecutor. A main-thread Handler is passed to
 * DialogTask along with the dialog and button, so results can be posted back to the UI thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import ui.DialogButtons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Slot meaning depends on action. For action 1, first to third are the name, city and link inputs.
 * For action 0, first and second are texts and third is the message JSON.
 */
public final class FormClickListener implements View.OnClickListener {
    public final int action;
    public final Object first;
    public final Object second;
    public final Object third;
    public final MainActivity activity;
    public final Serializable fourth;
    public final Object fifth;
    public final Object sixth;
    /**
     * This slot is typed as ViewGroup, so it can hold either the kind Spinner (action 1) or the
     * message LinearLayout (action 0).
     */
    public final ViewGroup seventh;
    public final Object eighth;
    public final Object ninth;

    // Sends the event form
    public FormClickListener(EditText nameInput, EditText cityInput, EditText linkInput, MainActivity activity, ArrayList selectedDates, Button submitButton, String[] kindOptions, Spinner kindSpinner, EditText noteInput, AlertDialog dialog) {
        this.action = 1;
        this.first = nameInput;
        this.second = cityInput;
        this.third = linkInput;
        this.activity = activity;
        this.fourth = selectedDates;
        this.fifth = submitButton;
        this.sixth = kindOptions;
        this.seventh = kindSpinner;
        this.eighth = noteInput;
        this.ninth = dialog;
    }

    // Opens the dialog for reporting a message
    public FormClickListener(LinearLayout layout, ScrollView scrollView, String firstText, String secondText, m.j_2 firstFlag, m.j_2 secondFlag, m.m_2 firstRef, m.m_2 secondRef, JSONObject message, MainActivity activity) {
        this.action = 0;
        this.activity = activity;
        this.first = firstText;
        this.second = secondText;
        this.third = message;
        this.fourth = firstRef;
        this.sixth = scrollView;
        this.seventh = layout;
        this.fifth = secondRef;
        this.eighth = firstFlag;
        this.ninth = secondFlag;
    }

    @Override
    public final void onClick(View view) {
        try {
            switch (this.action) {
                case 0: {
                    MainActivity mainActivity = this.activity;
                    // The optional reason is capped at 200 characters by a LengthFilter.
                    EditText editText = new EditText(mainActivity);
                    editText.setHint(EventHelper.formatText("Grund (freiwillig)"));
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                    LinearLayout linearLayout = AppUtils.verticalLayout(mainActivity);
                    linearLayout.setPadding(AppUtils.dp(mainActivity, 20), AppUtils.dp(mainActivity, 4), AppUtils.dp(mainActivity, 20), 0);
                    linearLayout.addView(editText);
                    // The positive button passes every stored slot, plus the reason input, to
                    // ReportDialogListener. The slots go back in the constructor's argument order,
                    // not in slot order.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(EventHelper.formatText("Nachricht melden?")).setView(linearLayout).setPositiveButton(EventHelper.formatText("Melden"), new ReportDialogListener((String) this.first, (String) this.second, editText, (JSONObject) this.third, (m.m_2) this.fourth, mainActivity, (ScrollView) this.sixth, (LinearLayout) this.seventh, (m.m_2) this.fifth, (m.j_2) this.eighth, (m.j_2) this.ninth));
                    DialogButtons.setNegativeButton("Abbrechen", new Object[0], builder, null);
                    return;
                }
                default: {
                    MainActivity mainActivity2 = this.activity;
                    // Each text input is read through u.i_2.R before its length is checked or it
                    // is sent.
                    String nameInput = u.i_2.R(((EditText) this.first).getText().toString()).toString();
                    String cityInput = u.i_2.R(((EditText) this.second).getText().toString()).toString();
                    String linkInput = u.i_2.R(((EditText) this.third).getText().toString()).toString();
                    // The name needs at least 3 characters and the city at least 2. For example,
                    // name "Ab" is rejected even when the city is "Berlin".
                    if (nameInput.length() < 3 || cityInput.length() < 2) {
                        EventHelper.showMessage(mainActivity2, EventHelper.formatText("Name und Stadt fehlen"));
                        return;
                    }
                    ArrayList selectedDates = (ArrayList) this.fourth;
                    if (selectedDates.isEmpty()) {
                        EventHelper.showMessage(mainActivity2, EventHelper.formatText("Datum fehlt"));
                        return;
                    }
                    Pattern compiledPattern = Pattern.compile("^https://\\S+\\.\\S+$");
                    if (!compiledPattern.matcher(linkInput).matches()) {
                        EventHelper.showMessage(mainActivity2, EventHelper.formatText("Bitte einen Link zur Seite des Veranstalters (https://…) angeben"));
                        return;
                    }
                    Button submitButton = (Button) this.fifth;
                    // The button is disabled before the request is queued, and DialogTask receives
                    // the button.
                    submitButton.setEnabled(false);
                    // The kind is read from kindOptions at the spinner's selected position, so the
                    // options array must follow the spinner's item order. The dates list becomes
                    // the JSON array "tage".
                    JSONObject jSONObject = new JSONObject().put("name", nameInput).put("stadt", cityInput).put("art", ((String[]) this.sixth)[((Spinner) this.seventh).getSelectedItemPosition()]).put("tage", new JSONArray(selectedDates)).put("link", linkInput).put("notiz", u.i_2.R(((EditText) this.eighth).getText().toString()).toString());
                    Handler handler = new Handler(Looper.getMainLooper());
                    ThreadPoolExecutor threadPoolExecutor = BackgroundExecutors.networkExecutor;
                    threadPoolExecutor.execute(new DialogTask(mainActivity2, jSONObject, handler, (AlertDialog) this.ninth, submitButton));
                    return;
                }
            }
        } catch (Throwable thrown) {
            // JSONObject.put can throw the checked JSONException. It is passed on unchanged
            // instead of being wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
