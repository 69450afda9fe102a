/*
 * Keeps the signed-in account and its last synced state in one JSON file, sends calls to the
 * account API, and runs a two-way sync of local app data with the server. sync reads the server
 * copy and rebuilds the local state from the stores and preferences against the stored base,
 * merging section by section with the newer "updated" stamp winning. It then writes the merged
 * result back into the stores and preferences, uploads it when it differs from the server copy,
 * and saves it as the new base. Sync runs are serialised through syncRunning and throttled through
 * lastSyncTime, while every account file write goes through saveAccount.
 */
package app.ui

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.net.Uri
import android.os.Build
import android.util.Base64
import uk.brivoto.reiseapps.EventsWidget
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object AccountSync {
    /**
     * Set with compareAndSet at the start of sync and cleared in its finally block, so a second
     * caller returns false at once instead of running in parallel.
     */
    private val syncRunning = AtomicBoolean(false)
    /**
     * Set before any network call, so a failed run also counts for the 60-second throttle.
     */
    @Volatile private var lastSyncTime = 0L

    /**
     * Being signed in only means a non-blank token is stored; an unreadable account file counts as
     * signed out.
     */
    fun isLoggedIn(ctx: Context) = loadAccount(ctx).optString("token").isNotBlank()

    /**
     * Creates a fresh state and verifier for each login, stores both with an expiry 15 minutes
     * ahead, and returns a URL that carries the state and the verifier's hash.
     */
    fun createLoginUrl(ctx: MainActivity): String {
        val rng = java.security.SecureRandom()
        // 18 random bytes encode to exactly 24 URL-safe Base64 characters with no padding.
        val state = ByteArray(18).also { rng.nextBytes(it) }.let { Base64.encodeToString(it, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING) }
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding.
        val verifier = ByteArray(32).also { rng.nextBytes(it) }.let { Base64.encodeToString(it, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING) }
        val account = loadAccount(ctx).apply { put("loginState", state); put("loginBis", System.currentTimeMillis() + 15 * 60_000); put("loginVerifier", verifier) }
        saveAccount(ctx, account)
        // The challenge is the SHA-256 of the stored verifier's ASCII bytes, encoded the same
        // URL-safe way, so only the verifier is kept and the hash can be rebuilt from it.
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(loadAccount(ctx).optString("loginVerifier").toByteArray(Charsets.US_ASCII)),
            Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
        return "https://accounts.example/app/anmelden-app.html?s=${Uri.encode(state)}&c=${Uri.encode(challenge)}"
    }

    /**
     * Returns an empty string when no error has been stored.
     */
    fun getErrorMessage(ctx: Context) = loadAccount(ctx).optString("fehler")

    /**
     * Sends the token when one exists and otherwise makes the call without authentication; a 401
     * here leaves the stored account unchanged.
     */
    fun shareRequest(ctx: Context, method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> {
        val token = loadAccount(ctx).optString("token")
        return sendRequest(method, "/teilen/$path", token.takeIf { it.isNotBlank() }, body)
    }

    fun chatRequest(ctx: Context, method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> {
        val token = loadAccount(ctx).optString("token")
        return sendRequest(method, "/chat/$path", token.takeIf { it.isNotBlank() }, body)
    }

    // Konto-API rufen – bei abgelaufener Anmeldung Fehlermeldung im Konto speichern.
    fun authRequest(ctx: Context, method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> {
        // With no token it returns 401 and an empty body without touching the network.
        val token = loadAccount(ctx).optString("token").takeIf { it.isNotBlank() } ?: return 401 to JSONObject()
        val result = sendRequest(method, path, token, body)
        // Overwrites the whole account with just the error, which drops the token, so isLoggedIn
        // turns false afterwards.
        if (result.first == 401) saveAccount(ctx, JSONObject().put("fehler", formatText("Abgemeldet. Bitte neu anmelden.")))
        return result
    }

    /**
     * Every path is appended to the fixed account API base. The call returns the status and the
     * parsed body, with an empty object when the body is missing or is not JSON.
     */
    private fun sendRequest(method: String, path: String, token: String?, body: JSONObject?): Pair<Int, JSONObject> {
        val connection = URL("https://accounts.example/api/konto$path")
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-LAF", "1")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // A status of 400 or above makes HttpURLConnection throw on inputStream, so the error
            // stream is read instead; it can be null, which gives an empty text.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            return status to json
        } finally {
            // Runs on success and on exceptions alike, so no connection stays open.
            connection.disconnect()
        }
    }

    /**
     * Builds a full document with every section present, taking a section from the source only
     * when it has the right JSON type. Later code can then call getJSONObject on any section
     * without a null check.
     */
    private fun filterPayload(source: JSONObject?): JSONObject {
        val result = emptyDocument()
        if (source == null) return result
        listOf("entries", "trips", "stars", "visited").forEach { key ->
            source.optJSONObject(key)?.let { result.put(key, it) }
        }
        // favs is taken only when it holds a "list" array, so a malformed favs keeps the empty
        // default.
        source.optJSONObject("favs")?.takeIf { it.optJSONArray("list") != null }?.let { result.put("favs", it) }
        source.optJSONObject("hidden")?.let { result.put("hidden", it) }
        source.optJSONObject("visitedOpts")?.let { result.put("visitedOpts", it) }
        // tour is copied only when true; a missing or false value keeps the default false.
        if (source.optBoolean("tour")) result.put("tour", true)
        return result
    }

    /**
     * The base shape every merge, local build and filter starts from. The "updated" stamps of 0
     * mean never changed, so any real stamp wins against them.
     */
    private fun emptyDocument() = JSONObject()
        .put("schema", 1)
        .put("entries", JSONObject())
        .put("trips", JSONObject())
        .put("favs", JSONObject().put("list", JSONArray()).put("updated", 0))
        .put("hidden", JSONObject().put("updated", 0))
        .put("stars", JSONObject())
        .put("visited", JSONObject())
        .put("visitedOpts", JSONObject().put("updated", 0))
        .put("tour", false)

    // Gerätename aus Hersteller und Modell, höchstens 60 Zeichen.
    fun deviceName(): String {
        // Capitalises only the first letter of the maker: "maker" becomes "Maker".
        var name = (Build.MANUFACTURER ?: "").trim()
        if (name.isNotEmpty()) name = name[0].titlecase(Locale.ROOT) + name.substring(1)
        val model = (Build.MODEL ?: "").trim()
        if (model.isNotBlank()) {
            // Skips the maker when the model already starts with it, ignoring case, so "Maker"
            // with "maker Z1" gives "maker Z1", while "Maker" with "Z1" gives "Maker Z1".
            name = if (name.isNotBlank() && !model.startsWith(name, ignoreCase = true)) "$name $model" else model
        }
        return name.take(60)
    }

    /**
     * Returns true only when the merge changed something the user can see. It returns false when
     * signed out, throttled, already running, or failed.
     */
    fun sync(ctx: Context, force: Boolean): Boolean {
        if (!isLoggedIn(ctx)) return false
        val now = System.currentTimeMillis()
        // Without force, a call within 60 seconds of the last start is skipped: a start at 0 and a
        // call at 30,000 ms returns false.
        if (!force && now - lastSyncTime < 60_000) return false
        if (!syncRunning.compareAndSet(false, true)) return false
        lastSyncTime = now
        try {
            AppStore.load(ctx)
            TripStore.load(ctx)
            // After a quarantined file, the first run only pulls, so an empty local state cannot
            // delete server data.
            val firstPull = isInitialSyncPending(ctx)
            var retry = 0
            var merged: JSONObject
            var visibleChanges: Boolean
            while (true) {
                val account = loadAccount(ctx)
                val token = account.optString("token")
                val get = sendRequest("GET", "/daten", token, null)
                if (get.first == 401) {
                    saveAccount(ctx, JSONObject().put("fehler", formatText("Abgemeldet. Bitte neu anmelden.")))
                    return false
                }
                if (get.first != 200) throw Exception("HTTP ${get.first}")
                val remote = filterPayload(get.second.optJSONObject("daten"))
                // The stored base marks what was last synced; a local item missing from the base
                // counts as new, and a base item missing locally becomes a deletion marker. On a
                // first pull deletions are not built at all.
                val local = buildLocalState(ctx, filterPayload(account.optJSONObject("basis")), includeDeleted = !firstPull)
                merged = mergeStates(remote, local)
                // Local stores are updated before the upload, so a failed PUT still leaves the
                // merged data on the device.
                visibleChanges = applyRemote(ctx, local, merged)
                if (firstPull) {
                    val firstAccount = loadAccount(ctx).apply {
                        // A first pull stores the server copy rather than the merged state as base
                        // and never uploads, so local-only items are sent on the next run.
                        put("basis", remote); put("zuletzt", System.currentTimeMillis()); remove("fehler")
                    }
                    saveAccount(ctx, firstAccount)
                    // commit writes the flag removal synchronously before the early return.
                    ctx.getSharedPreferences("app", MODE_PRIVATE).edit().remove("syncNurHolen").commit()
                    return visibleChanges
                }
                // Uploads only when the server had no data yet or the merge changed something
                // compared with it.
                if (get.second.optJSONObject("daten") == null || !statesEqual(merged, remote)) {
                    val put = sendRequest("PUT", "/daten", token, JSONObject()
                        .put("rev", get.second.optInt("rev")).put("daten", merged))
                    // A 409 conflict on the revision re-reads and re-merges; retry++ < 3 allows
                    // three retries, so the fourth 409 throws.
                    if (put.first == 409 && retry++ < 3) continue
                    if (put.first != 200) throw Exception("HTTP ${put.first}")
                }
                break
            }
            // The merged state becomes the base for the next run's deletion detection.
            val done = loadAccount(ctx).apply { put("basis", merged); put("zuletzt", System.currentTimeMillis()); remove("fehler") }
            saveAccount(ctx, done)
            return visibleChanges
        } catch (_: Exception) {
            val account = loadAccount(ctx)
            // The error is stored only while a token is still present.
            if (account.optString("token").isNotBlank()) {
                saveAccount(ctx, account.put("fehler", formatText("Abgleich gerade nicht möglich.")))
            }
            return false
        } finally {
            syncRunning.set(false)
        }
    }

    /**
     * Turns the current stores and preferences into a document in the sync format. An unchanged
     * item keeps its base record, so its old "updated" stamp stays, and only real changes get the
     * current time.
     */
    private fun buildLocalState(ctx: Context, base: JSONObject, includeDeleted: Boolean): JSONObject {
        val now = System.currentTimeMillis()
        val result = emptyDocument()
        val entriesBase = base.getJSONObject("entries")
        result.put("entries", JSONObject().also { map ->
            synchronized(AppStore) { AppStore.entries.toMap() }.forEach { (id, registration) ->
                map.put(id, JSONObject()
                    .put("name", registration.name)
                    .apply { registration.pkg?.let { put("pkg", it) } }
                    .put("registered", registration.registered)
                    .put("account", registration.account)
                    .put("notes", registration.notes)
                    .put("updated", registration.updated))
            }
            // A base id that is gone locally becomes a deletion marker stamped now; an existing
            // marker is kept as is, so its age keeps counting toward the 90-day expiry.
            if (includeDeleted) for (id in entriesBase.keys()) if (!map.has(id)) map.put(id,
                if (entriesBase.getJSONObject(id).optBoolean("del")) entriesBase.getJSONObject(id)
                else JSONObject().put("del", true).put("updated", now))
        })
        val tripsBase = base.getJSONObject("trips")
        result.put("trips", JSONObject().also { map ->
            for (trip in TripStore.allTrips()) map.put(trip.tripId,
                TripStore.tripToJson(trip).apply { remove("id") })
            if (includeDeleted) for (id in tripsBase.keys()) if (!map.has(id)) map.put(id,
                if (tripsBase.getJSONObject(id).optBoolean("del")) tripsBase.getJSONObject(id)
                else JSONObject().put("del", true).put("updated", now))
        })
        val prefs = ctx.getSharedPreferences("app", MODE_PRIVATE)
        val favoritesNow = (prefs.getString("favs", "") ?: "").split("\n").filter { it.isNotBlank() }
        val favoritesBase = base.getJSONObject("favs")
        // The list is compared with order kept, so reordering favourites also counts as a change.
        result.put("favs", if (favoritesNow != favoritesBase.optJSONArray("list").toStringList())
            JSONObject().put("list", JSONArray(favoritesNow)).put("updated", now) else favoritesBase)
        val hiddenBase = base.getJSONObject("hidden")
        val hiddenNow = JSONObject().also { obj ->
            hiddenPrefs.forEach { (pref, section) ->
                val values = if (pref == "hiddenCats" && !prefs.contains(pref)) setOf("lgbtq")
                else prefs.getStringSet(pref, emptySet()).orEmpty()
                obj.put(section, JSONArray(values.sorted()))
            }
        }
        val hiddenSame = hiddenPrefs.all { (_, section) -> hiddenNow.optJSONArray(section).toStringList().sorted() == hiddenBase.optJSONArray(section).toStringList().sorted() }
        // Unchanged content keeps the base record. Otherwise the stamp is now, or 1 when the base
        // was never stamped, so a first local value loses to any real server value.
        result.put("hidden", if (hiddenSame && hiddenBase.optLong("updated") > 0) hiddenBase
            else hiddenNow.put("updated", if (hiddenBase.optLong("updated") > 0) now else 1))

        val starsBase = base.getJSONObject("stars")
        val starsNow = prefs.getStringSet("evStars", emptySet()).orEmpty()
        result.put("stars", JSONObject().also { map ->
            starsNow.forEach { map.put(it, starsBase.optJSONObject(it)?.takeUnless { item -> item.optBoolean("del") } ?: JSONObject().put("updated", now)) }
            if (includeDeleted) for (id in starsBase.keys()) if (!map.has(id)) map.put(id,
                if (starsBase.getJSONObject(id).optBoolean("del")) starsBase.getJSONObject(id)
                else JSONObject().put("del", true).put("updated", now))
        })
        val visitedBase = base.getJSONObject("visited")
        result.put("visited", JSONObject().also { map ->
            CountryData.visitedStates(ctx).forEach { (id, visited) ->
                val existing = visitedBase.optJSONObject(id)
                // The base record is reused only when it is live and has the same on/off value; a
                // flipped value gets a new stamp.
                map.put(id, existing?.takeUnless { it.optBoolean("del") || it.optBoolean("on") != visited }
                    ?: JSONObject().put("on", visited).put("updated", now))
            }
            if (includeDeleted) for (id in visitedBase.keys()) if (!map.has(id)) map.put(id,
                if (visitedBase.getJSONObject(id).optBoolean("del")) visitedBase.getJSONObject(id)
                else JSONObject().put("del", true).put("updated", now))
        })
        val optionsBase = base.getJSONObject("visitedOpts")
        val optionsNow = JSONObject().also { obj ->
            visitedPrefs.forEach { (pref, section) -> obj.put(section, prefs.getBoolean(pref, false)) }
        }
        val optionsSame = visitedPrefs.all { (_, section) -> optionsNow.optBoolean(section) == optionsBase.optBoolean(section) }
        // Same rule as hidden: the stamp is now after a prior sync, and 1 before the first one.
        result.put("visitedOpts", if (optionsSame && optionsBase.optLong("updated") > 0) optionsBase
            else optionsNow.put("updated", if (optionsBase.optLong("updated") > 0) now else 1))
        result.put("tour", prefs.getBoolean("tourDone", false))
        return result
    }

    /**
     * For keyed sections, per key, the record with the larger "updated" wins and remote wins ties.
     * Deletion markers older than 90 days (7,776,000,000 ms) are dropped. Whole sections use the
     * same rule, and tour is true if either side has it.
     */
    private fun mergeStates(remote: JSONObject, local: JSONObject): JSONObject {
        val result = emptyDocument()
        val cutoff = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000
        listOf("entries", "trips", "stars", "visited").forEach { section ->
            val remoteSection = remote.getJSONObject(section)
            val localSection = local.getJSONObject(section)
            val merged = JSONObject()
            val keys = (remoteSection.keys().asSequence() + localSection.keys().asSequence()).toSet()
            for (key in keys) {
                var entry = remoteSection.optJSONObject(key)
                val candidate = localSection.optJSONObject(key)
                // Example: remote updated 100 and local updated 200 gives local; both 100 gives
                // remote.
                if (entry == null || (candidate != null && candidate.optLong("updated") > entry.optLong("updated"))) entry = candidate
                // A live record is always kept, while a deletion marker is kept only while it is
                // younger than the cutoff.
                if (entry != null && (!entry.optBoolean("del") || entry.optLong("updated") >= cutoff)) merged.put(key, entry)
            }
            result.put(section, merged)
        }
        listOf("favs", "hidden", "visitedOpts").forEach { section ->
            val remoteSection = remote.getJSONObject(section)
            val localSection = local.getJSONObject(section)
            // A local section stamped 1 loses to any remote stamp above 1.
            result.put(section, if (localSection.optLong("updated") > remoteSection.optLong("updated")) localSection else remoteSection)
        }
        result.put("tour", remote.optBoolean("tour") || local.optBoolean("tour"))
        return result
    }

    /**
     * favs is compared by its full string form, so its stamp and list order both count, while the
     * other sections compare keys and values.
     */
    private fun statesEqual(left: JSONObject, right: JSONObject): Boolean =
        listOf("entries", "trips", "stars", "visited").all { entriesEqual(left.getJSONObject(it), right.getJSONObject(it)) } &&
            left.getJSONObject("favs").toString() == right.getJSONObject("favs").toString() &&
            sectionsEqual(left.getJSONObject("hidden"), right.getJSONObject("hidden"), emptySet()) &&
            sectionsEqual(left.getJSONObject("visitedOpts"), right.getJSONObject("visitedOpts"), emptySet()) &&
            left.optBoolean("tour") == right.optBoolean("tour")

    /**
     * Equal when both have the same number of keys and each left record has a right record with
     * identical fields.
     */
    private fun entriesEqual(left: JSONObject, right: JSONObject): Boolean =
        left.length() == right.length() && left.keys().asSequence().all { key ->
            val other = right.optJSONObject(key); other != null && sectionsEqual(left.getJSONObject(key), other, emptySet())
        }

    private fun sectionsEqual(left: JSONObject, right: JSONObject, ignore: Set<String>): Boolean {
        val keys = left.keys().asSequence().filterNot { it in ignore }.toSet()
        val otherKeys = right.keys().asSequence().filterNot { it in ignore }.toSet()
        // Values are compared as strings, so arrays must match in order and an int and a long with
        // the same value count as equal.
        return keys == otherKeys && keys.all { left.opt(it).toString() == right.opt(it).toString() }
    }

    /**
     * Writes the merged state into the stores and preferences wherever it differs from the local
     * state, and reports whether anything visible changed.
     */
    private fun applyRemote(ctx: Context, local: JSONObject, remote: JSONObject): Boolean {
        var visibleChange = false
        if (!entriesEqual(remote.getJSONObject("entries"), local.getJSONObject("entries"))) {
            val loaded = LinkedHashMap<String, Registration>()
            val entries = remote.getJSONObject("entries")
            for (id in entries.keys()) {
                val entry = entries.getJSONObject(id)
                // Deletion markers are skipped, so the store ends up with live entries only.
                if (!entry.optBoolean("del")) {
                    loaded[id] = Registration(
                        entry.optString("name"), entry.optString("pkg").takeIf { it.isNotBlank() },
                        entry.optBoolean("registered"), entry.optString("account"),
                        entry.optString("notes"), entry.optLong("updated"))
                }
            }
            // The whole map is replaced under the AppStore lock, not patched.
            synchronized(AppStore) { AppStore.entries.clear(); AppStore.entries.putAll(loaded); AppStore.save(ctx) }
            visibleChange = true
        }
        if (!entriesEqual(remote.getJSONObject("trips"), local.getJSONObject("trips"))) {
            val loaded = ArrayList<Trip>()
            val trips = remote.getJSONObject("trips")
            for (id in trips.keys()) {
                val item = trips.getJSONObject(id)
                // The record is copied before "id" is added, so the merged document itself is not
                // changed; records that parseTrip rejects are left out.
                if (!item.optBoolean("del")) TripStore.parseTrip(JSONObject(item.toString()).put("id", id))?.let(loaded::add)
            }
            synchronized(TripStore) { TripStore.trips.clear(); TripStore.trips.addAll(loaded); TripStore.save(ctx) }
            visibleChange = true
        }

        val prefs = ctx.getSharedPreferences("app", MODE_PRIVATE)
        val editor = prefs.edit()
        val favorites = remote.getJSONObject("favs").optJSONArray("list").toStringList()
        if (favorites != local.getJSONObject("favs").optJSONArray("list").toStringList()) {
            editor.putString("favs", favorites.joinToString("\n")); visibleChange = true
        }
        val hiddenRemote = remote.getJSONObject("hidden")
        val hiddenLocal = local.getJSONObject("hidden")
        // Ignoring "updated" means a change of stamp alone does not rewrite preferences.
        if (!sectionsEqual(hiddenRemote, hiddenLocal, setOf("updated"))) {
            hiddenPrefs.forEach { (pref, section) ->
                hiddenRemote.optJSONArray(section)?.let { editor.putStringSet(pref, it.toStringList().toSet()) }
            }
            visibleChange = true
        }
        val starsRemote = remote.getJSONObject("stars")
        // Stars are compared as live ids only, against the stored set, not the local document.
        val remoteStars = starsRemote.keys().asSequence()
            .filter { !starsRemote.getJSONObject(it).optBoolean("del") }.toSet()
        val localStars = prefs.getStringSet("evStars", emptySet()).orEmpty()
        if (remoteStars != localStars) {
            editor.putStringSet("evStars", remoteStars)
            visibleChange = true
        }
        val optionsRemote = remote.getJSONObject("visitedOpts")
        val optionsLocal = local.getJSONObject("visitedOpts")
        if (!sectionsEqual(optionsRemote, optionsLocal, setOf("updated"))) {
            // Only options present in the remote document are written; a missing one keeps its
            // local value.
            visitedPrefs.forEach { (pref, section) -> if (optionsRemote.has(section)) editor.putBoolean(pref, optionsRemote.optBoolean(section)) }
            visibleChange = true
        }
        if (remote.optBoolean("tour") && !prefs.getBoolean("tourDone", false)) editor.putBoolean("tourDone", true)
        // apply writes in the background, so all these preference changes are saved together.
        editor.apply()

        val visitedRemote = remote.getJSONObject("visited")
        val visitedValues = HashMap<String, Boolean>()
        for (id in visitedRemote.keys()) {
            val item = visitedRemote.getJSONObject(id)
            if (!item.optBoolean("del")) visitedValues[id] = item.optBoolean("on")
        }
        // Visited countries are stored as two sets, one for on and one for off, written only when
        // the map differs from the current states.
        if (visitedValues != CountryData.visitedStates(ctx)) {
            ctx.getSharedPreferences("app", MODE_PRIVATE).edit()
                .putStringSet("visited", visitedValues.filterValues { it }.keys)
                .putStringSet("visitedOff", visitedValues.filterValues { !it }.keys)
                .apply()
            visibleChange = true
        }

        // Starred events changed: reschedule and refresh the widgets.
        if (remoteStars != localStars) {
            EventHelper.scheduleEventNotifyJob(ctx)
            EventsWidget.refreshWidgetsAsync(ctx)
        }
        return visibleChange
    }

    /**
     * One file holds both the login data and the merge base.
     */
    private const val MERGE_BASE_FILE = "konto.json"
    /**
     * Pairs of preference key to section name in the sync document.
     */
    private val visitedPrefs = listOf(
        "visitedSplitUK" to "uk", "visitedShowDisputed" to "disputed",
        "visitedShowTerritories" to "territories")

    private val hiddenPrefs = listOf(
        "hiddenCats" to "cats", "hiddenConts" to "conts",
        "hiddenCountries" to "countries", "hiddenCities" to "cities")

    // Kontodaten samt Merge-Basis speichern.
    @Synchronized
    private fun saveAccount(context: Context, obj: JSONObject) {
        // The file is kept in noBackupFilesDir, which Android leaves out of automatic backups.
        writeFileAtomically(File(context.noBackupFilesDir, MERGE_BASE_FILE), obj.toString())
    }

    /**
     * True only after quarantineFile set the flag and until a first pull clears it.
     */
    private fun isInitialSyncPending(ctx: Context) =
        ctx.getSharedPreferences("app", MODE_PRIVATE).getBoolean("syncNurHolen", false)

    /**
     * Any read or parse failure yields an empty object.
     */
    private fun loadAccount(context: Context): JSONObject = try {
        JSONObject(readFileText(File(context.noBackupFilesDir, MERGE_BASE_FILE)))
    } catch (_: Exception) {
        JSONObject()
    }

    /**
     * A null array counts as an empty list.
     */
    private fun JSONArray?.toStringList(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { optString(it) }

    /**
     * Moves a damaged file aside under a name such as "name.bad-<millis>" in the "kaputt" folder,
     * copying and then deleting when rename fails; errors are ignored.
     */
    fun quarantineFile(ctx: Context, file: File) {
        // Der nächste Abgleich holt nur, damit der leere lokale Stand keine Serverdaten löscht.
        ctx.getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("syncNurHolen", true).commit()
        try {
            val dir = File(ctx.filesDir, "kaputt").apply { mkdirs() }
            val target = File(dir, file.name + ".bad-" + System.currentTimeMillis())
            if (!file.renameTo(target)) { file.copyTo(target, true); file.delete() }
        } catch (_: Exception) {
        }
    }
}
