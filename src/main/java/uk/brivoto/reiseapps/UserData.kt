package uk.brivoto.reiseapps

import android.content.Context

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** Deine persönlichen Angaben je App: registriert ja/nein, Konto und Notizen.
 *  Liegt lokal in filesDir/userdata.json.
 *  Schlüssel = Paketname, sonst normalisierter App-Name. */
object UserData {
    /** Export-Format-Version. */
    const val SCHEMA = 1
    /**
     * Insertion order is kept, so the export lists entries in the order they were added.
     */
    private val entries = LinkedHashMap<String, Reg>()
    private var loaded = false

    private const val FILE = "userdata.json"

    /**
     * Lowercases and drops everything but letters and digits, e.g. "Deutsche Bahn!" becomes
     * "deutschebahn".
     */
    fun norm(s: String): String = s.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")

    /** Schlüssel für einen App-Namen + Paketnamen: mit Paket der Paketname (klein),
     *  ohne Paket ein Namensschlüssel. */
    fun keyOf(name: String, pkg: String?): String =
        if (!pkg.isNullOrBlank()) pkg.trim().lowercase() else "name:" + norm(name)

    /** Schlüssel für einen App-Eintrag (gleiches Schema wie keyOf). */
    fun keyOf(a: AppEntry): String = keyOf(a.name, a.pkg)

    private fun fromJson(o: JSONObject): Reg = Reg(
        name = o.optString("name", ""),
        pkg = o.optString("pkg").takeIf { it.isNotBlank() },
        registered = o.optBoolean("registered", false),
        account = o.optString("account", ""),
        notes = o.optString("notes", ""),
        updated = o.optLong("updated", 0L),
    )

    private fun toJson(key: String, r: Reg): JSONObject = JSONObject().apply {
        put("key", key); put("name", r.name)
        if (r.pkg != null) put("pkg", r.pkg)
        put("registered", r.registered); put("account", r.account)
        put("notes", r.notes); put("updated", r.updated)
    }

    fun load(ctx: Context) {
        // Set before reading, so a broken file is not read again; whatever was read before the
        // error stays loaded.
        if (loaded) return
        loaded = true
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return
        var broken = false
        try {
            val arr = JSONObject(f.readText()).optJSONArray("entries") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i)
                if (o == null) { broken = true; continue }
                val r = fromJson(o)
                // Gespeicherten Schlüssel nehmen, sonst einen aus Name+Paket ableiten.
                val key = o.optString("key", keyOf(r.name, r.pkg))
                // A repeated key keeps the last entry in the file.
                entries[key] = r
            }
        } catch (e: Exception) {
            // Defekte Datei: nicht abstürzen, beim nächsten Speichern wird sie neu geschrieben.
            broken = true
        }
        // Keep a copy of the unreadable file, since the next save rewrites it.
        if (broken) runCatching { f.copyTo(File(ctx.filesDir, "$FILE.bak"), overwrite = true) }
    }

    fun save(ctx: Context) {
        // Overwrites the whole file; write errors reach the caller.
        File(ctx.filesDir, FILE).writeText(exportJson())
    }

    fun get(a: AppEntry): Reg? = entries[keyOf(a)]

    /** Speichert deine Angaben; ist alles leer, wird der Eintrag entfernt. */
    fun put(ctx: Context, a: AppEntry, registered: Boolean, account: String, notes: String) {
        val k = keyOf(a)
        val r = Reg(a.name, a.pkg, registered, account.trim(), notes.trim(), System.currentTimeMillis())
        if (r.isEmpty()) entries.remove(k) else entries[k] = r
        save(ctx)
    }

    /**
     * Returns the live map, so callers see later changes.
     */
    fun all(): Map<String, Reg> = entries

    /** Anzahl gespeicherter Einträge. */
    fun count(): Int = entries.size

    /** Einträge, deren Schlüssel im Index fehlt, als (Schlüssel, Eintrag)-Paare. */
    fun unassigned(index: Map<String, AppEntry>): List<Pair<String, Reg>> =
        entries.filterKeys { it !in index }.map { it.key to it.value }

    /** Hängt die Angaben eines bestehenden Eintrags an einen anderen App-Eintrag um.
     *  Der alte Schlüssel wird entfernt; gibt es im Ziel schon einen Eintrag, werden beide
     *  zusammengeführt. */
    fun reassign(ctx: Context, oldKey: String, target: AppEntry) {
        // An unknown old key changes nothing and nothing is saved.
        val r = entries.remove(oldKey) ?: return
        val key = keyOf(target)
        val cur = entries[key]
        // Merging into an existing entry: registered if either was, the target's account unless
        // blank, both note texts joined by a newline with blanks and duplicates dropped; the
        // target keeps its name and package.
        entries[key] = if (cur == null) r.copy(name = target.name, pkg = target.pkg) else {
            cur.copy(
                registered = cur.registered || r.registered,
                account = cur.account.ifBlank { r.account },
                notes = listOf(cur.notes, r.notes).filter { it.isNotBlank() }.distinct()
                    .joinToString("\n"),
                updated = System.currentTimeMillis(),
            )
        }
        save(ctx)
    }

    /** Einträge mit Namensschlüssel ("name:<norm>") bekommen den Paketnamen als Schlüssel,
     *  sobald die App mit Paket bekannt ist. */
    fun migrate(ctx: Context, byName: Map<String, AppEntry>) {
        // Keys are copied first because reassignNoSave changes entries while the loop runs.
        val names = entries.keys.filter { it.startsWith("name:") }
        var changed = false
        for (k in names) {
            // The part after "name:" is already normalised, matching how import_ looks up byName.
            val ai = byName[k.removePrefix("name:")] ?: continue
            // Without a package keyOf would give the same name key again.
            if (ai.pkg.isNullOrBlank()) continue
            reassignNoSave(k, ai); changed = true
        }
        if (changed) save(ctx)
    }

    private fun reassignNoSave(oldKey: String, target: AppEntry) {
        val r = entries.remove(oldKey) ?: return
        val key = keyOf(target)
        val cur = entries[key]
        entries[key] = if (cur == null) r.copy(name = target.name, pkg = target.pkg) else {
            cur.copy(
                registered = cur.registered || r.registered,
                account = cur.account.ifBlank { r.account },
                notes = listOf(cur.notes, r.notes).filter { it.isNotBlank() }.distinct()
                    .joinToString("\n"),
                updated = System.currentTimeMillis(),
            )
        }
    }

    /** Ersetzt alle Einträge und schreibt die userdata.json neu. */
    fun replaceAll(ctx: Context, map: Map<String, Reg>) {
        entries.clear(); entries.putAll(map); save(ctx)
    }

    fun remove(ctx: Context, key: String) { entries.remove(key); save(ctx) }

    fun exportJson(): String {
        val arr = JSONArray()
        for ((k, r) in entries) arr.put(toJson(k, r))
        return JSONObject().apply {
            put("app", "uk.brivoto.reiseapps")
            put("schema", SCHEMA)
            // Local time without zone; Locale.ROOT keeps the digits independent of the device
            // language.
            put("exported", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(Date()))
            put("entries", arr)
        }.toString(2)
    }

    /** Spielt ein Backup ein. Gehört ein Eintrag zu einer bekannten App (Paket, Schlüssel oder
     *  Name), wird er an sie gebunden, sonst unter seinem Schlüssel gespeichert. Neuere Änderung gewinnt. */
    fun import_(ctx: Context, text: String, index: Map<String, AppEntry>, byName: Map<String, AppEntry>): ImportResult {
        val j = JSONObject(text)
        // Invalid JSON or another app's file throws before any entry is changed.
        require(j.optString("app") == "uk.brivoto.reiseapps") { t("Das ist kein LocalAppFinder-Backup.") }
        val arr = j.optJSONArray("entries") ?: JSONArray()
        var matched = 0; var merged = 0
        val unmatched = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val r = fromJson(o)
            val saved = o.optString("key", keyOf(r.name, r.pkg))
            // Find the installed app: by package, then by saved key, then by name.
            val ai = r.pkg?.let { index[it.lowercase()] } ?: index[saved] ?: byName[norm(r.name)]
            val k = ai?.let { keyOf(it) } ?: saved
            if (ai != null) matched++ else unmatched.add(r.name)
            val cur = entries[k]
            // On equal timestamps the backup wins; older backup entries are skipped, and entries
            // not in the backup stay.
            if (cur == null || r.updated >= cur.updated) {
                // A matched app supplies name and package.
                entries[k] = if (ai != null) r.copy(name = ai.name, pkg = ai.pkg) else r
                // Counts only existing entries that were overwritten.
                if (cur != null) merged++
            }
        }
        save(ctx)
        return ImportResult(matched, merged, unmatched)
    }
}
