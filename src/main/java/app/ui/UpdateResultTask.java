/*
 * Applies the result of background update work on the UI thread, with the branch chosen by kind.
 * Kind 0 installs a new Dataset into MainActivity or reports that nothing is newer. Kind 1 reports
 * a failed data update. Any other kind compares the update JSON's "vc" with the installed version
 * code and can open a dialog listing changes. The flag silences the messages that a user-started
 * check would show.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the result of an update on the UI thread.
 * Kind 0 applies a finished data update, kind 1 reports a failed data update,
 * any other kind handles the app update check and offers a newer version in a dialog.
 */
public final class UpdateResultTask implements Runnable {
    public final Object payload;
    public final Activity target;
    public final int kind;
    public final boolean flag;

    /**
     * The payload is cast according to kind: a Dataset or null for 0, an Exception for 1, and a
     * JSONObject or null otherwise.
     */
    public UpdateResultTask(Activity activity, Object obj, boolean quiet, int kind) {
        this.kind = kind;
        this.target = activity;
        this.payload = obj;
        this.flag = quiet;
    }

    /**
     * This constructor always builds the failure case, kind 1, with the exception as payload.
     */
    public UpdateResultTask(MainActivity mainActivity, boolean quiet, Exception exc) {
        this.kind = 1;
        this.target = mainActivity;
        this.flag = quiet;
        this.payload = exc;
    }

    /**
     * If the lookup throws for any reason, the result is 0, so any positive "vc" then counts as
     * newer.
     */
    private final long getVersionCode(Activity activity) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            return packageManager.getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0L;
        }
    }

    @Override
    public final void run() {
        // The default 2500 ms is shortened to 1200 ms only when there is no new dataset and the
        // flag is set.
        int delay = 2500;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.showToast = false;
                Dataset dataset = (Dataset) this.payload;
                // A null dataset means there was nothing newer to load, so only the progress
                // message and the delayed post happen.
                if (dataset == null) {
                    EventHelper.showProgress(EventHelper.formatText("Fertig ✓  Du hast schon den neuesten Stand", new Object[0]), mainActivity, 100);
                    if (this.flag) {
                        delay = 1200;
                    }
                    EventHelper.postDelayedOnUi(mainActivity, delay);
                    return;
                }
                String formatDate = AppUtils.formatDate(mainActivity, dataset.version);
                EventHelper.showProgress(EventHelper.formatText("Fertig ✓  Neuer Stand vom {0}", formatDate), mainActivity, 100);
                // The new dataset is stored before entries are fetched and applied. Saved state,
                // selection and drawers are handled afterwards, so these later calls run after the
                // replacement.
                mainActivity.dataset = dataset;
                mainActivity.applyData(EventHelper.filterEntries(mainActivity.getEntries()));
                StateStore.INSTANCE.restore(mainActivity, (Map) mainActivity.savedState);
                mainActivity.restoreSelection();
                AppUtils.renderDrawers(mainActivity, null);
                EventHelper.postDelayedOnUi(mainActivity, 2500L);
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.target;
                mainActivity2.showToast = false;
                // A quiet failure shows no message and posts with no delay. Otherwise the
                // exception message is shown, falling back to "keine Verbindung" when it is null,
                // with progress 0 for 4000 ms.
                if (this.flag) {
                    EventHelper.postDelayedOnUi(mainActivity2, 0L);
                } else {
                    String message = ((Exception) this.payload).getMessage();
                    if (message == null) {
                        message = EventHelper.formatText("keine Verbindung", new Object[0]);
                    }
                    EventHelper.showProgress(EventHelper.formatText("Aktualisierung fehlgeschlagen: {0}", message), mainActivity2, 0);
                    EventHelper.postDelayedOnUi(mainActivity2, 4000L);
                }
                return;
            default:
                Activity activity = this.target;
                JSONObject json = (JSONObject) this.payload;
                boolean quiet = this.flag;
                // Nothing is shown on an activity that is already finishing.
                if (activity.isFinishing()) {
                    return;
                }
                boolean checking = UpdateChecker.updateChecked;
                // A null JSON means the check failed. The toast appears only for a non-quiet
                // check.
                if (json == null) {
                    if (quiet) {
                        return;
                    }
                    Toast.makeText(activity, EventHelper.formatText("Update-Prüfung fehlgeschlagen, keine Verbindung?", new Object[0]), 1).show();
                    return;
                }
                // optLong yields 0 when "vc" is missing, which never beats a non-negative
                // installed code. For example, a "vc" of 42 against an installed 41 proceeds to
                // the offer.
                long latestVersion = json.optLong("vc");
                if (latestVersion <= this.getVersionCode(activity)) {
                    if (quiet) {
                        return;
                    }
                    Toast.makeText(activity, EventHelper.formatText("Du hast schon die neueste Version ({0}).", UpdateChecker.getVersionName(activity)), 1).show();
                    return;
                } else if (UpdateChecker.updateChecked && quiet) {
                    return;
                } else {
                    UpdateChecker.updateChecked = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append(EventHelper.formatText("LocalAppFinder {0} ist da, du hast noch {1}.", json.optString("vn"), UpdateChecker.getVersionName(activity)));
                    sb.append("\n");
                    AppLocale locale = AppLocale.INSTANCE;
                    // German has no own key, other languages fall back to English
                    JSONArray changes;
                    // Lookup order for the language "fr" is changes_fr, then changes_en, then
                    // changes. For "de" the lookup goes straight to changes.
                    if (m.g_2.a(AppLocale.language, "de")) {
                        changes = null;
                    } else {
                        changes = json.optJSONArray("changes_" + AppLocale.language);
                        if (changes == null) {
                            changes = json.optJSONArray("changes_en");
                        }
                    }
                    if (changes == null) {
                        changes = json.optJSONArray("changes");
                    }
                    if (changes != null && changes.length() > 0) {
                        sb.append("\n" + EventHelper.formatText("Neu:", new Object[0]) + "\n");
                        // At most 15 entries are listed, so an array of 20 shows only its first
                        // 15.
                        int min = Math.min(changes.length(), 15);
                        for (int index = 0; index < min; index++) {
                            sb.append("•  ");
                            sb.append(changes.optString(index));
                            sb.append('\n');
                        }
                    }
                    sb.append("\n" + EventHelper.formatText("Deine Angaben (Konten, Notizen, Einstellungen) bleiben erhalten.", new Object[0]));
                    // The download button hands the activity and the JSON to ChoiceClickListener
                    // with kind 8. The "Später" label and the builder then go to m.d_2.f.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(EventHelper.formatText("🚀 Update verfügbar", new Object[0])).setMessage(sb.toString()).setPositiveButton(EventHelper.formatText("Herunterladen", new Object[0]), new ChoiceClickListener(activity, json, 8));
                    m.d_2.f("Später", new Object[0], dialog, null);
                    return;
                }
        }
    }
}
