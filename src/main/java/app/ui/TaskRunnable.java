/*
 * Runs one of several unrelated small jobs chosen by kind, with target and arg cast to whatever
 * types that kind expects. Some kinds are background job bodies that always end by reporting their
 * JobParameters finished. Others make an ApiClient request and hand the result back through the
 * activity's uiHandler, and the rest work on views, dialogs or shared files directly. A kind
 * paired with the wrong argument types fails with a ClassCastException when run.
 */
package app.ui;

import android.app.Dialog;
import android.app.job.JobParameters;
import android.content.Context;
import android.location.Address;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import a.b_2;
import l.l_2;
import m.g_2;
import uk.brivoto.reiseapps.ArrivalJob;
import uk.brivoto.reiseapps.EventNotifyJob;

public final class TaskRunnable implements Runnable {
    public final Object arg;
    public final Object target;
    /**
     * Selects the branch in run; any value outside 0 to 9 takes the default focus-and-keyboard
     * branch.
     */
    public final int kind;

    public TaskRunnable(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.arg = obj2;
    }

    @Override
    public final void run() {
        JSONObject jSONObject;
        switch (this.kind) {
            case 0: {
                ArrivalJob arrivalJob = (ArrivalJob) this.target;
                try {
                    // Each step has its own try, so a failed arrival check still lets the widgets
                    // update and jobFinished is always reached; false asks for no reschedule.
                    EventUtils.checkArrivals(arrivalJob.getApplicationContext());
                } catch (Exception unused) {
                }
                try {
                    TripLayouts.updateWidgets(arrivalJob.getApplicationContext());
                } catch (Exception unused) {
                }
                arrivalJob.jobFinished((JobParameters) this.arg, false);
                return;
            }
            case 1: {
                HostActivity hostActivity = (HostActivity) this.target;
                TextView textView = (TextView) this.arg;
                try {
                    ApiClient apiClient = ApiClient.instance;
                    b_2 request = ApiClient.request(hostActivity, "GET", "stand", null);
                    // Only when request.a equals 200 is request.b taken as the body; any other
                    // value, or an exception, leaves jSONObject null.
                    jSONObject = ((Number) request.a).intValue() == 200 ? (JSONObject) request.b : null;
                } catch (Exception unused) {
                    jSONObject = null;
                }
                // With no body the previous serverAvailable value is kept rather than reset; it
                // becomes true only when "an" is true and the g_2.a check of "s" against "frei"
                // passes.
                if (jSONObject != null) {
                    EventUtils.serverAvailable = jSONObject.optBoolean("an") && g_2.a(jSONObject.optString("s"), "frei");
                }
                // The TextView is touched only from the task posted to the activity's uiHandler,
                // not from this thread.
                hostActivity.uiHandler.post(new ActionTask2(0, textView));
                return;
            }
            case 2:
                ((TextView) this.target).setTextSize(((m.k) this.arg).a);
                return;
            case 3: {
                EventNotifyJob eventNotifyJob = (EventNotifyJob) this.target;
                try {
                    EventUtils.notifyEvents(eventNotifyJob.getApplicationContext());
                } catch (Exception unused) {
                }
                eventNotifyJob.jobFinished((JobParameters) this.arg, false);
                return;
            }
            case 4: {
                Context context = (Context) this.target;
                b_2 response;
                try {
                    ApiClient apiClient = ApiClient.instance;
                    response = ApiClient.requestWithContext(context, "GET", "raeume", null);
                } catch (Exception unused) {
                    // A failed request is replaced by a response built from 0 and an empty object,
                    // so ResponseTask always receives something.
                    response = new b_2(0, new JSONObject());
                }
                HostActivity hostActivity = (HostActivity) this.arg;
                hostActivity.uiHandler.post(new ResponseTask(response, hostActivity, 0));
                return;
            }
            case 5:
                ((l_2) this.target).a((Address) this.arg);
                return;
            case 6:
                // The page is loaded only while the dialog is still showing, so the WebView of a
                // dismissed dialog is left alone.
                if (((Dialog) this.target).isShowing()) {
                    ((WebView) this.arg).loadUrl("https://appassets.local/loci/index.html");
                }
                return;
            case 7: {
                JSONObject shared = (JSONObject) this.target;
                HostActivity hostActivity = (HostActivity) this.arg;
                // A null object gets a localized message instead of an import.
                if (shared == null) {
                    EventUtils.showMessage(hostActivity, EventUtils.localize("Diese Datei ist keine geteilte Reise."));
                } else {
                    TripImport.importTrip(hostActivity, shared);
                }
                return;
            }
            case 8: {
                ArrayList ids = (ArrayList) this.target;
                Context context = (Context) this.arg;
                for (String id : (ArrayList<String>) ids) {
                    try {
                        ApiClient apiClient = ApiClient.instance;
                        // A failed server delete is ignored; the local entry below is removed
                        // whatever the outcome.
                        ApiClient.send(context, "POST", "loeschen", new JSONObject().put("id", id));
                    } catch (Exception unused) {
                    }
                    // Drop the id from the locally stored share base as well
                    synchronized (EventUtils.fileLock) {
                        JSONObject base;
                        try {
                            // Reading, editing and writing happen under fileLock for every id, so
                            // no other holder of that lock can interleave; an unreadable or
                            // missing file becomes an empty object that is then written back, so a
                            // corrupt file ends up as {}.
                            base = new JSONObject(EventUtils.readFile(new File(context.getNoBackupFilesDir(), "teilen-basis.json")));
                        } catch (Exception unused) {
                            base = new JSONObject();
                        }
                        base.remove(id);
                        File file = new File(context.getNoBackupFilesDir(), "teilen-basis.json");
                        EventUtils.writeFile(file, base.toString());
                    }
                }
                return;
            }
            case 9: {
                EditText editText = (EditText) this.target;
                // A detached field is skipped, and so is a null callback; otherwise the callback
                // receives the field's current text.
                if (editText.isAttachedToWindow()) {
                    l_2 callback = (l_2) this.arg;
                    if (callback != null) {
                        callback.a(editText.getText().toString());
                    }
                }
                return;
            }
            default: {
                EditText editText = (EditText) this.target;
                // Focus comes first so the keyboard attaches to this field; a missing
                // InputMethodManager just leaves it focused.
                editText.requestFocus();
                InputMethodManager inputMethodManager = ((HostActivity) this.arg).getSystemService(InputMethodManager.class);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editText, 0);
                }
                return;
            }
        }
    }
}
