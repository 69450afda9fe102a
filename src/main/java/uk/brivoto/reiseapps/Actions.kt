/*
 * Extension functions on MainActivity that open listed apps, ask for location and notification
 * permissions, and refresh the app data while a progress panel shows its state. To open an entry,
 * the code tries the installed package first, then a direct download link, then the web URL (only
 * when there is no package or the entry is marked nostore), and finally the store. A refresh does
 * its work on the io executor and posts every view change back through main. The shared updating
 * flag stops refreshes from overlapping and keeps a delayed hide from closing the panel while a
 * refresh runs.
 */
package uk.brivoto.reiseapps

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View

/**
 * The answer comes from a cached set of packages that have a launcher activity. If the query
 * fails, the cache becomes null, so the next call tries again, and this call asks for a launch
 * intent for the one package instead.
 */
internal fun MainActivity.isInstalled(pkg: String?): Boolean {
    if (pkg == null) return false
    val now = System.currentTimeMillis()
    var set = installedCache
    // The set is rebuilt when it is missing or older than 3000 ms. For example, a set filled at
    // time 10000 is reused at 12999 and rebuilt at 13001.
    if (set == null || now - installedTime > 3000) {
        set = try {
            val li = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            packageManager.queryIntentActivities(li, 0).map { it.activityInfo.packageName }.toHashSet()
        } catch (e: Exception) { null }
        installedCache = set
        installedTime = now
    }
    return if (set != null) set.contains(pkg)
    else packageManager.getLaunchIntentForPackage(pkg) != null
}

internal fun MainActivity.open(a: AppEntry, installed: Boolean) {
    if (installed && a.pkg != null) {
        // If no launch intent comes back, for example because the app was removed after the cache
        // was filled, the code goes on to the links below.
        val li = packageManager.getLaunchIntentForPackage(a.pkg)
        if (li != null) { startActivity(li); return }
    }
    // A download link is used before both the web URL and the store.
    if (a.dl != null) { openUrl(a.dl); return }
    if (webFirst(a) && a.url != null) {
        openUrl(a.url); return
    }
    openStore(a)
}

internal fun MainActivity.openUrl(u: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
    } catch (e: Exception) {
        toast(t("Link lässt sich nicht öffnen"))
    }
}

internal fun MainActivity.webFirst(a: AppEntry): Boolean {
    // For example, pkg set and nostore false gives false, so open goes to the store.
    return a.url != null && (a.pkg == null || a.nostore)
}

internal fun MainActivity.requestLocation() {
    // Request code 1 is the same code that enableArrivalCities uses.
    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) detectLocation(false)
    else requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
}

// --- Daten aktualisieren mit Fortschrittsanzeige ---
internal fun MainActivity.fmtKb(b: Long): String =
    if (b >= 1_048_576) String.format(I18n.locale(), "%.1f MB", b / 1_048_576.0) else "${b / 1024} KB"

internal fun MainActivity.showProgress(textValue: String, pct: Int) {
    progressBox.visibility = View.VISIBLE
    progressText.text = textValue
    // A negative pct shows an indeterminate bar, as while connecting.
    if (pct < 0) progressBar.isIndeterminate = true
    else { progressBar.isIndeterminate = false; progressBar.progress = pct }
}

internal fun MainActivity.hideProgress(delayMs: Long = 0) {
    // updating is checked when the delay ends, so a refresh started in the meantime keeps the
    // panel visible.
    main.postDelayed({ if (!updating) progressBox.visibility = View.GONE }, delayMs)
}

internal fun MainActivity.checkUpdate(silent: Boolean) {
    if (updating) return
    updating = true
    showProgress(t("Verbinde mit dem Datenserver …"), -1)
    io.execute {
        try {
            // Each callback is posted to main. For example, pct 40, done 512000 and total 1280000
            // show as 500 KB of 1.2 MB.
            val fetched = DataRepo.update(this, data) { pct, done, total ->
                main.post {
                    showProgress(
                        if (pct >= 0 && total > 0) t("Lade Daten … {0} %  ({1} von {2})", pct, fmtKb(done), fmtKb(total))
                        else t("Lade Daten … {0}", fmtKb(done)),
                        pct
                    )
                }
            }
            // lastCheck is stored whether new data arrived or not.
            prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply()
            // An error here is ignored, so it cannot turn a finished data refresh into a failure
            // message.
            try { KundeTexte.update(this) } catch (_: Exception) {}
            main.post {
                updating = false
                // A null result is reported as already up to date.
                if (fetched != null) {
                    val nv = formatDate(fetched.version)
                    showProgress(t("Fertig ✓  Neuer Stand vom {0}", nv), 100)
                    // The new data is assigned before buildIndex, UserData.migrate,
                    // restoreSelection and show run, in that order.
                    data = fetched; buildIndex(); UserData.migrate(this, byName); restoreSelection(); show()
                    hideProgress(2500)
                } else {
                    showProgress(t("Fertig ✓  Du hast schon den neuesten Stand"), 100)
                    hideProgress(if (silent) 1200L else 2500L)
                }
            }
        } catch (e: Exception) {
            main.post {
                updating = false
                // Silent refreshes hide failures without any message.
                if (silent) { hideProgress(0) }
                else { showProgress(t("Aktualisierung fehlgeschlagen: {0}", e.message ?: t("keine Verbindung")), 0); hideProgress(4000) }
            }
        }
    }
}

internal fun MainActivity.enableArrival(on: Boolean) {
    prefs.edit().putBoolean("arrivalOn", on).apply()
    // On Android 13 and later without notification permission, the setting is saved but scheduling
    // waits for the permission result.
    if (on && !Arrival.canNotify(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), MainActivity.REQ_NOTIFY); return
    }
    Arrival.schedule(this)
    if (on) toast(t("Hinweis beim Ankommen ist an."))
    main.post { show() }
}

internal fun MainActivity.enableArrivalCities(on: Boolean) {
    prefs.edit().putBoolean("arrivalCities", on).apply()
    // Turning the switch off only redraws.
    if (!on) { main.post { show() }; return }
    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        toast(t("Erst den Standort erlauben, danach den Schalter noch einmal antippen."))
        requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        main.post { show() }; return
    }
    // Without background location, the setting stays on unless the dialog is cancelled.
    if (!Arrival.hasBgLocation(this)) {
        AlertDialog.Builder(this).setTitle(t("Standort im Hintergrund"))
            .setMessage(t("Damit die App Städte auch erkennt, wenn sie geschlossen ist, braucht sie beim Standort die Einstellung „Immer erlauben“. Sie nutzt nur den zuletzt bekannten Standort des Handys und sucht nie selbst. Im nächsten Schritt öffnet Android die Auswahl."))
            .setPositiveButton(t("Weiter")) { _, _ ->
                requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), MainActivity.REQ_BG_LOC)
            }
            .setNegativeButton(t("Abbrechen")) { _, _ -> prefs.edit().putBoolean("arrivalCities", false).apply(); show() }
            .show()
        return
    }
    main.post { show() }
}
