/*
 * Looks up translated Dos & Don'ts sentences in per-language JSON files, keyed by the German
 * sentence. tr lazily loads the current language and the English fallback into one cached pair.
 * update downloads changed files and clears that cache, so the next tr call reloads from disk.
 */
package uk.brivoto.reiseapps

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Übersetzungen der Dos & Don'ts je Sprache: vom Server geladen und als kunde_<lang>.json im App-Speicher abgelegt. Deutsch ist die Ausgangssprache und wird nicht übersetzt.
object KundeTexte {
    private const val BASE = "https://reisetexte.example/kunde/"
    /**
     * Both fields are volatile and read together under the lock. A mismatch between mapsLang and the
     * current language forces a reload.
     */
    @Volatile private var maps: Pair<Map<String, String>, Map<String, String>>? = null
    @Volatile private var mapsLang = ""

    private fun file(ctx: Context, l: String) = File(ctx.filesDir, "kunde_$l.json")

    /**
     * A missing or invalid file yields an empty map. Empty values are skipped so the lookup falls
     * through to English.
     */
    private fun read(ctx: Context, l: String): Map<String, String> = try {
        val o = JSONObject(file(ctx, l).readText())
        HashMap<String, String>(o.length() * 2).also { m ->
            for (k in o.keys()) o.optString(k).takeIf { it.isNotEmpty() }?.let { m[k] = it }
        }
    } catch (_: Exception) { emptyMap() }

    // Übersetzung von s in die App-Sprache, sonst auf Englisch, sonst s selbst
    fun tr(ctx: Context, s: String): String {
        val l = I18n.lang()
        if (l == "de" || s.isBlank()) return s
        // When English is the app language, the fallback map stays empty instead of reading the
        // same file twice.
        val (cur, en) = synchronized(this) {
            maps?.takeIf { mapsLang == l } ?: (read(ctx, l) to (if (l == "en") emptyMap() else read(ctx, "en")))
                .also { maps = it; mapsLang = l }
        }
        // Lookup order is current language, then English, then the German input.
        return cur[s] ?: en[s] ?: s
    }

    @Throws(IOException::class)
    fun update(ctx: Context) {
        val l = I18n.lang()
        if (l == "de") return
        var changed = false
        for (cand in if (l == "en") listOf("en") else listOf(l, "en")) {
            val f = file(ctx, cand)
            val c = URL(BASE + cand + ".json").openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 15000; c.readTimeout = 30000
                // If-Modified-Since uses the file's timestamp, so an unchanged file on the server
                // leaves the local copy and changed untouched.
                if (f.exists()) c.ifModifiedSince = f.lastModified()
                if (c.responseCode == 200) {
                    val text = c.inputStream.bufferedReader().use { it.readText() }
                    JSONObject(text) // validieren, bevor die gute Datei überschrieben wird
                    f.writeText(text)
                    changed = true
                }
            } catch (_: Exception) {} finally { c.disconnect() }
        }
        // Network or parse errors are swallowed per language, so English is still tried. The cache
        // is only cleared when some file was actually written.
        if (changed) synchronized(this) { maps = null; mapsLang = "" }
    }
}
