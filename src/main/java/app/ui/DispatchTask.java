/*
 * Packs many small jobs into one Runnable, where kind decides what run does with target and
 * payload. The jobs include background job bodies that notify and then finish, and a server
 * request whose result is posted back to the main thread. Others delete shared trips both remotely
 * and from a local file, or make small view changes such as text size, focus and the soft
 * keyboard. Every cast depends on kind, so each creator must pair a kind with matching target and
 * payload types.
 */
package app.ui;

import android.app.Dialog;
import android.app.job.JobParameters;
import android.content.Context;
import android.location.Address;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import uk.brivoto.reiseapps.ArrivalJob;
import uk.brivoto.reiseapps.EventNotifyJob;
import uk.brivoto.reiseapps.TripWidget;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchTask(final Object target, final Object payload, final int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final ArrivalJob arrivalJob = (ArrivalJob)this.target;
                final int mode = ArrivalJob.MODE;
                // Notification and widget updates sit in separate try blocks, so a failure in one
                // does not skip the other, and the job is finished in every case.
                try {
                    final Context applicationContext = arrivalJob.getApplicationContext();
                    m.g_2.d(applicationContext, "getApplicationContext(...)");
                    EventHelper.notifyArrivals(applicationContext);
                }
                catch (final Exception ex) {}
                try {
                    final int mode2 = TripWidget.MODE;
                    final Context applicationContext2 = arrivalJob.getApplicationContext();
                    m.g_2.d(applicationContext2, "getApplicationContext(...)");
                    AppUtils.updateWidgets(applicationContext2);
                }
                catch (final Exception ex2) {}
                // Passing false asks the scheduler not to reschedule this run.
                arrivalJob.jobFinished((JobParameters)this.payload, false);
                return;
            }
            case 1: {
                ((TextView)this.target).setTextSize(((m.k)this.payload).a);
                return;
            }
            case 2: {
                final EventNotifyJob eventNotifyJob = (EventNotifyJob)this.target;
                final int mode3 = EventNotifyJob.MODE;
                try {
                    final Context applicationContext3 = eventNotifyJob.getApplicationContext();
                    m.g_2.d(applicationContext3, "getApplicationContext(...)");
                    EventHelper.notifyUpcomingEvents(applicationContext3);
                }
                catch (final Exception ex3) {}
                eventNotifyJob.jobFinished((JobParameters)this.payload, false);
                return;
            }
            case 3: {
                final Context context = (Context)this.target;
                a.b_2 pair;
                // The request runs on the calling thread. A failed request becomes a pair of 0 and
                // an empty JSONObject, so RoomsLoadTask always gets a result on the main handler.
                try {
                    pair = AccountSync.request(context, "GET", "raeume", null);
                }
                catch (final Exception ex4) {
                    pair = new a.b_2(0, new JSONObject());
                }
                ((MainActivity)this.payload).mainHandler.post(new RoomsLoadTask(pair, (MainActivity)this.payload, 0));
                return;
            }
            case 4: {
                ((l.l_2)this.target).a((Address)this.payload);
                return;
            }
            case 5: {
                // The URL is loaded only while the dialog is still showing, which leaves the
                // WebView of a dismissed dialog untouched.
                if (((Dialog)this.target).isShowing()) {
                    ((WebView)this.payload).loadUrl("https://appassets.local/loci/index.html");
                }
                return;
            }
            case 6: {
                final JSONObject jsonObject = (JSONObject)this.target;
                final MainActivity mainActivity = (MainActivity)this.payload;
                // A null object leads to a toast instead of an import attempt.
                if (jsonObject == null) {
                    EventHelper.showToast(mainActivity, EventHelper.formatText("Diese Datei ist keine geteilte Reise."));
                }
                else {
                    TripSharing.importTrip(mainActivity, jsonObject);
                }
                return;
            }
            case 7: {
                final Iterator iterator = ((ArrayList)this.target).iterator();
                while (iterator.hasNext()) {
                    final String s = (String)iterator.next();
                    // A failed remote deletion is ignored, and the local entry is removed
                    // regardless.
                    try {
                        AccountSync.send((Context)this.payload, "POST", "loeschen", new JSONObject().put("id", (Object)s));
                    }
                    catch (final Exception ex5) {}
                    final Context context2 = (Context)this.payload;
                    m.g_2.e(s, "id");
                    // Reading, removing the id and rewriting teilen-basis.json happen under
                    // EventHelper.lock, so concurrent writers cannot lose each other's changes. An
                    // unreadable file is treated as an empty object and is then overwritten.
                    synchronized (EventHelper.lock) {
                        JSONObject jsonObject2;
                        try {
                            jsonObject2 = new JSONObject(EventHelper.readFileText(new File(context2.getNoBackupFilesDir(), "teilen-basis.json")));
                        }
                        catch (final Exception ex6) {
                            jsonObject2 = new JSONObject();
                        }
                        jsonObject2.remove(s);
                        EventHelper.writeFileAtomically(new File(context2.getNoBackupFilesDir(), "teilen-basis.json"), jsonObject2.toString());
                    }
                }
                return;
            }
            case 8: {
                final EditText editText = (EditText)this.target;
                // The text is delivered only if the field is still attached to a window and a
                // callback was supplied.
                if (editText.isAttachedToWindow()) {
                    final l.l_2 callback = (l.l_2)this.payload;
                    if (callback != null) {
                        callback.a(editText.getText().toString());
                    }
                }
                return;
            }
            default: {
                // Focus is requested first because the keyboard is shown for the focused field;
                // without an InputMethodManager the keyboard step is skipped.
                final View view = (EditText)this.target;
                view.requestFocus();
                final InputMethodManager inputMethodManager = (InputMethodManager)((MainActivity)this.payload).getSystemService((Class)InputMethodManager.class);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(view, 0);
                }
                return;
            }
        }
    }
}
