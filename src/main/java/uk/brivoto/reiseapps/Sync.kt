/*
 * Keeps this device's account state in a small JSON file and synchronises its entries, trips,
 * favourites, hidden filters and starred events with the account server. Browser login runs in two
 * steps: newLoginState stores a short-lived key, and finishLogin checks it before exchanging the
 * returned code for a bearer token. run downloads the server data, rebuilds the local data in the
 * same structure against the last agreed state ("basis"), merges the two by "updated" timestamps
 * and writes the result back to this device. It uploads the result only if it differs from the
 * server copy and retries on a 409 conflict. Every request goes through http, and the file-backed
 * state object is the only data shared between the methods.
 */
package uk.brivoto.reiseapps

import android.content.Context
import android.os.Build
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Locale

/** Konto, Anmeldung, Geräte und der Abgleich der Listen mit dem Server. */
object Sync {
    private const val API = "https://konto.example/api/konto"
    const val LOGIN_URL = "https://konto.example/app/anmelden-app.html"
    private const val FILE = "konto.json" // nur auf diesem Gerät
    /**
     * Ninety days is 7,776,000,000 ms, which is larger than Int.MAX_VALUE, so the first factor has
     * to be a Long.
     */
    private const val KEEP_DEL = 90L * 24 * 3600 * 1000 // Löschmarken so lange behalten

    @Volatile
    private var running = false
    /**
     * Start time of the last sync. It is read and written only inside run's synchronized block and
     * throttles unforced syncs to one a minute.
     */
    private var last = 0L

    private fun file(ctx: Context) = File(ctx.noBackupFilesDir, FILE)
    /**
     * A missing or unreadable file gives an empty object, so the device counts as logged out
     * rather than failing.
     */
    private fun state(ctx: Context): JSONObject =
        try { JSONObject(file(ctx).readText()) } catch (e: Exception) { JSONObject() }
    @Synchronized
    private fun saveState(ctx: Context, s: JSONObject) = file(ctx).writeText(s.toString())

    fun loggedIn(ctx: Context) = state(ctx).optString("token").isNotBlank()
    fun lastSync(ctx: Context) = state(ctx).optLong("zuletzt", 0)
    fun lastError(ctx: Context) = state(ctx).optString("fehler")

    /** Neuer Login-Schlüssel für den Browser (18 Bytes, URL-sicher), gültig 15 Minuten. */
    fun newLoginState(ctx: Context): String {
        // 18 random bytes encode to exactly 24 Base64 characters, with no padding to strip.
        val b = ByteArray(18)
        SecureRandom().nextBytes(b)
        val s = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val st = state(ctx)
        // The key is valid for 15 * 60_000 = 900,000 ms from now, and finishLogin compares against
        // that stored time.
        st.put("loginState", s).put("loginBis", System.currentTimeMillis() + 15 * 60_000)
        saveState(ctx, st)
        return s
    }

    /** Chat-Aufrufe unter /chat/, mit Token, falls angemeldet. */
    fun chat(ctx: Context, method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> =
        http(method, "/chat/$path", state(ctx).optString("token").ifBlank { null }, body)

    /**
     * Returns the HTTP status together with the parsed body. Connection and I/O errors are thrown,
     * not turned into a status code.
     */
    private fun http(method: String, path: String, token: String?, body: JSONObject?): Pair<Int, JSONObject> {
        val con = URL(API + path).openConnection() as HttpURLConnection
        return try {
            con.requestMethod = method
            con.connectTimeout = 10_000; con.readTimeout = 20_000
            con.setRequestProperty("Accept", "application/json")
            con.setRequestProperty("X-LAF", "1")
            if (token != null) con.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = con.responseCode
            // Statuses from 400 up are read from errorStream, which may be null. That null becomes
            // an empty string and then an empty object.
            val text = (if (code < 400) con.inputStream else con.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object still yields the status, paired with an empty
            // object.
            code to (try { JSONObject(text) } catch (e: Exception) { JSONObject() })
        } finally { con.disconnect() }
    }

    /** App-Anmeldung: der eingegebene Code, den der Browser an uns zurückgegeben hat. */
    fun finishLogin(ctx: Context, code: String, loginState: String?): String? {
        val st = state(ctx)
        // Rejects a missing key, a key from another login attempt, or a key older than loginBis.
        // The stored key is kept, so a retry within the window still works.
        if (loginState == null || loginState != st.optString("loginState")
            || System.currentTimeMillis() > st.optLong("loginBis")) {
            return t("Anmeldung abgelaufen, bitte noch einmal.")
        }
        return try {
            val (code2, resp) = http("POST", "/app-token", null, JSONObject()
                .put("code", code)
                .put("geraet", JSONObject().put("name", deviceName()).put("system", "Android")))
            // Returns the server's own "fehler" text if it sent one, otherwise a generic message.
            // A null return means success.
            if (code2 != 200 || resp.optString("token").isBlank()) {
                return resp.optString("fehler").ifBlank { t("Anmeldung hat nicht geklappt.") }
            }
            st.remove("loginState"); st.remove("loginBis")
            // The old basis is dropped, so the first sync after login creates no deletion marks
            // from a previous account's state.
            st.put("token", resp.getString("token")).remove("basis")
            saveState(ctx, st)
            null
        } catch (e: Exception) { t("Keine Verbindung zum Server.") }
    }

    /** Hersteller plus Modell, höchstens 60 Zeichen. */
    fun deviceName(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim().replaceFirstChar { it.titlecase(Locale.ROOT) }
        val model = Build.MODEL.orEmpty().trim()
        val name = when {
            model.isBlank() -> maker
            maker.isBlank() -> model
            // For example, maker "xyz" and model "Xyz 5" give "Xyz 5", because the comparison
            // ignores case.
            model.startsWith(maker, true) -> model
            else -> "$maker $model"
        }
        return name.take(60)
    }

    /** Die Sitzungen des Kontos. */
    fun sessions(ctx: Context): Pair<Int, JSONObject> = authed(ctx, "GET", "/sitzungen", null)

    /** Eine einzelne Sitzung beenden. */
    fun endSession(ctx: Context, id: String): Pair<Int, JSONObject> =
        authed(ctx, "POST", "/sitzungen/abmelden", JSONObject().put("id", id))

    private fun authed(ctx: Context, method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> {
        val token = state(ctx).optString("token")
        // With no token the call never reaches the network and looks like a rejection.
        if (token.isBlank()) return 401 to JSONObject()
        val r = http(method, path, token, body)
        // Replacing the whole state also drops the token and the basis, so loggedIn becomes false.
        if (r.first == 401) {
            // Token ungültig: Zustand verwerfen und den Fehler merken.
            saveState(ctx, JSONObject().put("fehler", t("Abgemeldet. Bitte neu anmelden.")))
        }
        return r
    }

    fun logout(ctx: Context) {
        val token = state(ctx).optString("token")
        // The local state is cleared below even if the server call throws.
        try { if (token.isNotBlank()) http("POST", "/abmelden", token, JSONObject()) } catch (e: Exception) { /* ohne Netz egal */ }
        saveState(ctx, JSONObject())
    }

    fun run(ctx: Context, force: Boolean = false): Boolean {
        synchronized(this) {
            // Returns false when logged out, when a sync is already running, or, unless forced,
            // when the last start was less than 60,000 ms ago.
            if (!loggedIn(ctx) || running) return false
            if (!force && System.currentTimeMillis() - last < 60_000) return false
            running = true
            last = System.currentTimeMillis()
        }
        try {
            var changed = false
            // Four rounds, 0 to 3. A 409 in rounds 0 to 2 retries with fresh server data, and a
            // 409 in round 3 falls through to the exception.
            for (round in 0..3) {
                val st = state(ctx)
                val token = st.optString("token")
                val (code, body) = http("GET", "/daten", token, null)
                if (code == 401) {
                    saveState(ctx, JSONObject().put("fehler", t("Abgemeldet. Bitte neu anmelden.")))
                    return false
                }
                if (code != 200) throw Exception("HTTP $code")
                // clean fills any missing section with an empty default, so the getJSONObject
                // calls further on cannot throw.
                val remote = clean(body.optJSONObject("daten"))
                val base = clean(st.optJSONObject("basis"))
                val loc = local(ctx, base)
                // Remote is passed first, so on equal "updated" values the server copy wins.
                val m = merge(remote, loc)
                // Local data is overwritten before the upload, so a retry after a 409 rebuilds the
                // local side from data that is already merged.
                changed = apply(ctx, loc, m) || changed
                // Uploads when the server had no "daten" at all or when the merge changed
                // anything.
                val same = body.optJSONObject("daten") != null && same(m, remote)
                if (!same) {
                    val (c2, _) = http("PUT", "/daten", token,
                        JSONObject().put("rev", body.optInt("rev")).put("daten", m))
                    // rev sends back the revision just read, and a 409 leads to the next round.
                    if (c2 == 409 && round < 3) continue
                    if (c2 != 200) throw Exception("HTTP $c2")
                }
                // The file is read again instead of reusing st, so any field written to it during
                // the round is kept.
                val fresh = state(ctx)
                fresh.put("basis", m).put("zuletzt", System.currentTimeMillis()).remove("fehler")
                saveState(ctx, fresh)
                return changed
            }
            return false
        } catch (e: Exception) {
            // The error is stored only if a token is still present. After a 401 wipe the message
            // from that path stays.
            val st = state(ctx)
            if (st.optString("token").isNotBlank()) {
                saveState(ctx, st.put("fehler", t("Abgleich gerade nicht möglich.")))
            }
            return false
        } finally {
            // Always released, including on the early returns inside the try.
            running = false
        }
    }

    // --- den Zustand in die Struktur des Servers übersetzen ---

    private fun empty() = JSONObject()
        .put("schema", 1)
        .put("entries", JSONObject())
        .put("trips", JSONObject())
        .put("favs", JSONObject().put("list", JSONArray()).put("updated", 0))
        .put("hidden", JSONObject().put("updated", 0))
        .put("stars", JSONObject())

    /**
     * "favs" is taken only if it carries a "list" array, otherwise the empty default stays.
     */
    private fun clean(d: JSONObject?): JSONObject {
        val out = empty()
        if (d == null) return out
        d.optJSONObject("entries")?.let { out.put("entries", it) }
        d.optJSONObject("trips")?.let { out.put("trips", it) }
        d.optJSONObject("favs")?.let { if (it.optJSONArray("list") != null) out.put("favs", it) }
        d.optJSONObject("hidden")?.let { out.put("hidden", it) }
        d.optJSONObject("stars")?.let { out.put("stars", it) }
        return out
    }

    /** Zwei Listen als Menge: gleiche Schlüssel und zu jedem Schlüssel derselbe Inhalt. */
    private fun sameSet(x: JSONObject, y: JSONObject): Boolean {
        // Compares one entry map to another, ignoring key order. Deletion marks count as normal
        // entries.
        if (x.length() != y.length()) return false
        for (id in x.keys()) {
            val other = y.optJSONObject(id) ?: return false
            if (!sameContent(x.getJSONObject(id), other, emptySet())) return false
        }
        return true
    }

    /** Gleiche Schlüssel (ohne die in skip) und gleiche Werte, als Text verglichen. */
    private fun sameContent(a: JSONObject, b: JSONObject, skip: Set<String>): Boolean {
        val ka = a.keys().asSequence().filter { it !in skip }.toSortedSet()
        val kb = b.keys().asSequence().filter { it !in skip }.toSortedSet()
        if (ka != kb) return false
        for (k in ka) {
            // Values are compared in their string form, so nested arrays must match element by
            // element and in order.
            if (a.opt(k).toString() != b.opt(k).toString()) return false
        }
        return true
    }

    /**
     * Used to skip the upload. "favs" is compared including its "updated" stamp, and "hidden"
     * including its own.
     */
    private fun same(a: JSONObject, b: JSONObject): Boolean {
        for (k in listOf("entries", "trips", "stars")) {
            if (!sameSet(a.getJSONObject(k), b.getJSONObject(k))) return false
        }
        return a.getJSONObject("favs").toString() == b.getJSONObject("favs").toString() &&
            sameContent(a.getJSONObject("hidden"), b.getJSONObject("hidden"), emptySet())
    }

    /**
     * A null array gives an empty list. Non-string elements come back as their string form.
     */
    private fun strList(a: JSONArray?) = a?.let { (0 until it.length()).map(it::optString) } ?: emptyList()

    /**
     * Each pair maps a preference name on this device to its key in the server's "hidden" object.
     */
    private val HID_KEYS = listOf(
        "hiddenCats" to "cats", "hiddenConts" to "conts",
        "hiddenCountries" to "countries", "hiddenCities" to "cities")

    /**
     * Builds this device's data in server form. Anything present in base but missing here becomes
     * a deletion mark dated now. A mark already in base keeps its old date, so it can age out in
     * merge.
     */
    private fun local(ctx: Context, base: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val out = empty()

        val entries = JSONObject()
        for ((id, r) in UserData.all()) {
            entries.put(id, JSONObject().put("name", r.name)
                .apply { r.pkg?.let { put("pkg", it) } }
                .put("registered", r.registered).put("account", r.account)
                .put("notes", r.notes).put("updated", r.updated))
        }
        // Was in der Basis stand und hier fehlt, wurde hier gelöscht: Löschmarke setzen.
        val baseEntries = base.getJSONObject("entries")
        for (id in baseEntries.keys()) {
            if (!entries.has(id)) {
                entries.put(id, baseEntries.getJSONObject(id)
                    .let { if (it.optBoolean("del")) it else JSONObject().put("del", true).put("updated", now) })
            }
        }
        out.put("entries", entries)

        val trips = JSONObject()
        // The id is removed because it is already the map key. apply puts it back.
        for (t in Trips.all()) trips.put(t.id, Trips.toJson(t).apply { remove("id") })
        val baseTrips = base.getJSONObject("trips")
        for (id in baseTrips.keys()) {
            if (!trips.has(id)) {
                trips.put(id, baseTrips.getJSONObject(id)
                    .let { if (it.optBoolean("del")) it else JSONObject().put("del", true).put("updated", now) })
            }
        }
        out.put("trips", trips)

        val prefs = Catalog.prefs(ctx)
        // Favourites are stored as one newline-separated string. Blank lines are dropped.
        val favList = (prefs.getString("favs", "") ?: "").split("\n").filter(String::isNotBlank)
        val baseFavs = base.getJSONObject("favs")
        // If the list equals the base list, the base object with its older stamp is reused, so an
        // unchanged list never beats a newer remote one.
        out.put("favs", if (favList != strList(baseFavs.optJSONArray("list")))
            JSONObject().put("list", JSONArray(favList)).put("updated", now) else baseFavs)

        val baseHidden = base.getJSONObject("hidden")
        val hidden = JSONObject()
        for ((pref, key) in HID_KEYS) {
            val set = if (pref == "hiddenCats") Catalog.hiddenCats(prefs)
                      else prefs.getStringSet(pref, emptySet()) ?: emptySet()
            // Sorted so that the arrays compare equal in sameContent whatever order the set
            // returns.
            hidden.put(key, JSONArray(set.sorted()))
        }
        fun norm(o: JSONObject) = HID_KEYS.map { strList(o.optJSONArray(it.second)).sorted() }
        // Without a base stamp the local value gets updated = 1, the lowest positive value. Any
        // remote stamp above 1 then wins, while an empty remote with 0 loses to it.
        out.put("hidden", if (norm(hidden) != norm(baseHidden) || baseHidden.optLong("updated") <= 0)
            hidden.put("updated", if (baseHidden.optLong("updated") > 0) now else 1L)
        else baseHidden)

        // Gemerkte Termine
        val stars = JSONObject()
        val baseStars = base.getJSONObject("stars")
        for (s in EventNotify.stars(ctx))
            // A star already in base keeps its stamp. A star whose base record is a deletion mark
            // counts as newly starred and is stamped now.
            stars.put(s, baseStars.optJSONObject(s)?.takeIf { !it.optBoolean("del") }
                ?: JSONObject().put("updated", now))
        for (s in baseStars.keys()) if (!stars.has(s))
            stars.put(s, baseStars.getJSONObject(s)
                .let { if (it.optBoolean("del")) it else JSONObject().put("del", true).put("updated", now) })
        out.put("stars", stars)
        return out
    }

    /** Zusammenführen: der jüngere Stand gewinnt; alte Löschmarken fallen weg. */
    private fun merge(a: JSONObject, b: JSONObject): JSONObject {
        val out = empty()
        val cutoff = System.currentTimeMillis() - KEEP_DEL
        for (k in listOf("entries", "trips", "stars")) {
            val x = a.getJSONObject(k)
            val y = b.getJSONObject(k)
            val o = JSONObject()
            // Goes over the union of ids from both sides. An id present on only one side is taken
            // as it is.
            for (id in (x.keys().asSequence() + y.keys().asSequence()).toSet()) {
                val xi = x.optJSONObject(id)
                val yi = y.optJSONObject(id)
                val chosen = when {
                    xi == null -> yi
                    yi == null -> xi
                    else -> if (yi.optLong("updated") > xi.optLong("updated")) yi else xi
                } ?: continue
                // Deletion marks older than cutoff are dropped entirely. A deletion mark with no
                // "updated" counts as 0 and is therefore always dropped.
                if (chosen.optBoolean("del") && chosen.optLong("updated") < cutoff) continue // Löschmarke fertig
                o.put(id, chosen)
            }
            out.put(k, o)
        }
        // Gemerktes und Ausgeblendetes werden als Ganzes übernommen
        for (k in listOf("favs", "hidden")) {
            val x = a.getJSONObject(k)
            val y = b.getJSONObject(k)
            // Whole objects are taken, not merged. For example, stamps 5 and 7 give the object
            // stamped 7, and its list replaces the other completely.
            out.put(k, if (y.optLong("updated") > x.optLong("updated")) y else x)
        }
        return out
    }

    /** Den gemeinsamen Stand in die Daten dieses Geräts schreiben. Liefert true, wenn sich
     * hier etwas geändert hat. */
    private fun apply(ctx: Context, local: JSONObject, m: JSONObject): Boolean {
        // Each part is rewritten only when it differs from what local() just read. Deletion marks
        // are skipped, so deleted items disappear from this device.
        var changed = false
        val entries = m.getJSONObject("entries")
        val localEntries = local.getJSONObject("entries")
        if (!sameSet(entries, localEntries)) {
            val map = LinkedHashMap<String, Reg>()
            for (id in entries.keys()) {
                val r = entries.getJSONObject(id)
                if (r.optBoolean("del")) continue
                map[id] = Reg(
                    r.optString("name"),
                    r.optString("pkg").ifBlank { null },
                    r.optBoolean("registered"),
                    r.optString("account"),
                    r.optString("notes"),
                    r.optLong("updated"))
            }
            UserData.replaceAll(ctx, map)
            changed = true
        }

        val trips = m.getJSONObject("trips")
        val localTrips = local.getJSONObject("trips")
        if (!sameSet(trips, localTrips)) {
            val list = ArrayList<Trip>()
            for (id in trips.keys()) {
                val t = trips.getJSONObject(id)
                if (t.optBoolean("del")) continue
                // The record is copied before the id is added, so m is not modified, because m is
                // uploaded and saved as basis afterwards.
                Trips.fromJson(JSONObject(t.toString()).put("id", id))?.let(list::add)
            }
            Trips.replaceAll(ctx, list)
            changed = true
        }

        val prefs = Catalog.prefs(ctx)
        val edit = prefs.edit()
        val favs = strList(m.getJSONObject("favs").optJSONArray("list"))
        if (favs != strList(local.getJSONObject("favs").optJSONArray("list"))) {
            edit.putString("favs", favs.joinToString("\n")); changed = true
        }
        val hidden = m.getJSONObject("hidden")
        val localHidden = local.getJSONObject("hidden")
        if (!sameContent(hidden, localHidden, setOf("updated"))) {
            for ((pref, key) in HID_KEYS) {
                // A key missing from the merged "hidden" leaves that preference as it is.
                val list = hidden.optJSONArray(key) ?: continue
                edit.putStringSet(pref, strList(list).toHashSet())
            }
            changed = true
        }
        val stars = m.getJSONObject("stars")
        val starNew = stars.keys().asSequence()
            .filter { !stars.getJSONObject(it).optBoolean("del") }.toHashSet()
        // Stars compare as sets, so order and the "updated" values do not matter.
        val starsSame = starNew == EventNotify.stars(ctx)
        if (!starsSame) {
            edit.putStringSet("evStars", starNew)
            changed = true
        }
        // All preference changes are applied in a single edit.
        edit.apply()
        if (!starsSame) {
            // Runs only after the edit has been applied, and only when the starred set changed.
            EventNotify.schedule(ctx)
            EventsWidget.refresh(ctx)
        }
        return changed
    }
}
