/*
 * Checks a remote JSON file for a newer version and offers the download through the browser. check
 * fetches the file on a daemon thread, then posts the result to the main thread. There it compares
 * the remote "vc" with the installed versionCode and, if the remote one is higher, builds an
 * update dialog. The dialog's download button opens an allowed URL in the browser. The shared flag
 * shown limits silent checks to one dialog until a browser launch fails.
 */
package uk.brivoto.reiseapps

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** Prüft nach neuen APK-Versionen (latest.json) und bietet den Download per Browser an. */
object Updater {

    /** Standard-Adresse der Download-Seite. */
    private const val DOWNLOAD_PAGE = "https://updates.example/"
    /**
     * fetch appends a timestamp query to this URL so caches return a fresh copy.
     */
    const val LATEST_URL = "https://updates.example/latest.json"

    /**
     * Dialogs and toasts must run on the UI thread, so the worker posts its result here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set once a dialog appears; later silent checks then return early.
     */
    private var shown = false

    /**
     * Falls back to 0 on error, so any positive remote "vc" then counts as newer.
     */
    fun myVersion(a: Activity): Long = try {
        a.packageManager.getPackageInfo(a.packageName, 0).longVersionCode
    } catch (e: Exception) { 0L }

    fun myVersionName(a: Activity): String = try {
        a.packageManager.getPackageInfo(a.packageName, 0).versionName ?: "?"
    } catch (e: Exception) { "?" }

    /**
     * With silent false, failures and "already current" are reported by toast, and the dialog
     * shows even if shown is set.
     */
    fun check(a: Activity, silent: Boolean = true) {
        if (silent && shown) return
        Thread {
            val j = fetch()
            main.post {
                // The activity may have closed while the request ran.
                if (a.isFinishing) return@post
                if (j == null) {
                    if (!silent) toast(a, t("Update-Prüfung fehlgeschlagen, keine Verbindung?"))
                    return@post
                }
                // A missing "vc" yields 0, which never exceeds the installed version, so no dialog
                // appears.
                val remote = j.optLong("vc")
                if (remote <= myVersion(a)) {
                    if (!silent) toast(a, t("Du hast schon die neueste Version ({0}).", myVersionName(a)))
                } else if (!shown || !silent) {
                    shown = true
                    dialog(a, j)
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Holt latest.json; null bei Fehler/Timeout. */
    private fun fetch(): JSONObject? {
        var c: HttpURLConnection? = null
        return try {
            c = (URL(LATEST_URL + "?t=" + System.currentTimeMillis()).openConnection() as HttpURLConnection)
            c.connectTimeout = 10000; c.readTimeout = 15000
            c.setRequestProperty("Cache-Control", "no-cache")
            // Any non-200 status returns null and is handled like a connection failure.
            if (c.responseCode != 200) null
            else JSONObject(c.inputStream.bufferedReader().use { it.readText().take(64000) })
        } catch (e: Exception) { null } finally { c?.disconnect() }
    }

    private fun dialog(a: Activity, j: JSONObject) {
        val sb = StringBuilder()
        sb.append(t("LocalAppFinder {0} ist da, du hast noch {1}.", j.optString("vn"), myVersionName(a))).append("\n")
        // Neues-Liste in der eigenen Sprache (changes_<sprache>), sonst englisch, sonst changes
        val arr = when {
            // Example: for "fr" it tries changes_fr, then changes_en, then changes; "de" goes
            // straight to changes.
            I18n.lang() == "de" -> null
            else -> j.optJSONArray("changes_" + I18n.lang()) ?: j.optJSONArray("changes_en")
        } ?: j.optJSONArray("changes")
        if (arr != null && arr.length() > 0) {
            sb.append("\n").append(t("Neu:")).append("\n")
            // Shows at most 15 entries.
            val max = minOf(arr.length(), 15)
            for (i in 0 until max) sb.append("•  ").append(arr.optString(i)).append('\n')
        }
        sb.append("\n").append(t("Deine Angaben (Konten, Notizen, Einstellungen) bleiben erhalten."))
        AlertDialog.Builder(a)
            .setTitle(t("🚀 Update verfügbar"))
            .setMessage(sb.toString())
            .setPositiveButton(t("Herunterladen")) { _, _ -> openDownload(a, j) }
            .setNegativeButton(t("Später"), null)
            .show()
    }

    /**
     * Any "url" outside the two allowed prefixes is replaced by DOWNLOAD_PAGE.
     */
    private fun openDownload(a: Activity, j: JSONObject) {
        // Nur eigene Download-Seiten erlauben, keine beliebigen Seiten aus der Versionsdatei.
        val u = j.optString("url").let { urlIn ->
            if (urlIn.startsWith("https://updates.example/") || urlIn.startsWith("https://mirror.example/")) urlIn
            else DOWNLOAD_PAGE
        }
        try {
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            toast(a, t("Download läuft im Browser. Danach die Datei antippen und installieren."))
        } catch (e: Exception) {
            // Clearing shown lets a later silent check offer the update again.
            shown = false
            toast(a, t("Kein Browser gefunden. Die neue Version gibt es auf localappfinder.uk."))
        }
    }

    private fun toast(a: Activity, s: String) = Toast.makeText(a, s, Toast.LENGTH_LONG).show()
}
