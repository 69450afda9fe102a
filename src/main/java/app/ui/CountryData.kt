/*
 * Loads and caches the app's country catalogue, which is parsed from a data.json document into a
 * Dataset of categories, countries, cities, apps and events. getData is the usual entry point: the
 * first call reads the copy in filesDir or the bundled asset through loadCachedData, which picks
 * between them by version. It then keeps the unlocalized dataset plus one localized view tagged
 * with its language, both guarded by lock. downloadData fetches a newer file over HTTP, checks it
 * by parsing, moves it into the cache file and swaps both cached views under the same lock. The
 * parse helpers are plain functions over org.json objects, so they work without a Context.
 */
package app.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

object CountryData {

    /**
     * Finds the first "version":"..." pair in raw text, so readVersion can get the version without
     * parsing the whole document; group 1 is the value.
     */
    val versionPattern = Regex("\"version\"\\s*:\\s*\"([^\"]+)\"")
    // Icon-Pfade, die nicht diesem Muster entsprechen, werden verworfen.
    val iconPattern = Regex("^[A-Za-z0-9_/-]{8,300}$")

    /**
     * Unlocalized dataset, loaded at most once per process unless downloadData replaces it.
     */
    @Volatile
    var cachedData: Dataset? = null

    // Gecachte, bereits lokalisierte Sicht (sprachabhaengig), zusammen mit der Sprache,
    // fuer die sie gebaut wurde.
    @Volatile
    var cachedEntry: Pair<String, Dataset>? = null

    /**
     * Guards the check-and-set of cachedData and cachedEntry in getData and downloadData, so both
     * fields are always updated together.
     */
    val lock = Any()

    /**
     * Liefert das Datenmodell in der aktuellen App-Sprache. Die lokalisierte Sicht wird
     * pro Sprache gecacht; nach einem Sprachwechsel wird sie beim naechsten Aufruf neu
     * aufgebaut. Der unlokalisierte Datensatz wird nur einmal geladen.
     */
    fun getData(ctx: Context): Dataset {
        // The locale is applied before reading the language, so the language compared with the
        // cache key is the current one.
        Localizer.instance.applyLocale(ctx)
        val lang = Localizer.instance.language
        // Lock-free fast path: a hit for the current language returns without synchronizing, since
        // cachedEntry is volatile.
        cachedEntry?.let { (l, d) -> if (l == lang) return d }
        synchronized(lock) {
            // Checked again inside the lock because another thread may have built the same
            // language's view while this one waited.
            cachedEntry?.let { (l, d) -> if (l == lang) return d }
            // The application context is preferred, falling back to ctx when it is null; the
            // loaded base is stored so that later language switches only re-run localizeTemplate.
            val base = cachedData ?: loadCachedData(ctx.applicationContext ?: ctx)
                .also { cachedData = it }
            val localized = Localizer.instance.localizeTemplate(base)
            cachedEntry = lang to localized
            return localized
        }
    }

    // -- Reines JSON-Parsen von data.json (ohne Android-Kontext) -----------------
    fun parseData(json: String): Dataset {
        // Throws JSONException when the text is not a JSON object or a required key ("categories",
        // "countries", "version", or an id/name/code) is missing. loadCachedData relies on this to
        // detect a corrupt cache.
        val root = JSONObject(json)

        val catsArr = root.getJSONArray("categories")
        val categories = (0 until catsArr.length()).map { i ->
            val c = catsArr.getJSONObject(i)
            Category(c.getString("id"), c.getString("name"), c.optString("icon", ""))
        }

        val countriesArr = root.getJSONArray("countries")
        val countries = (0 until countriesArr.length()).map { i ->
            val c = countriesArr.getJSONObject(i)
            // Read before the cities because parseApps needs the country code for each city's apps
            // too.
            val code = c.getString("code")

            val cities = c.optJSONArray("cities")?.let { cArr ->
                (0 until cArr.length()).map { j ->
                    val city = cArr.getJSONObject(j)
                    // Without a "match" array, a city matches only its own name, so match always
                    // has at least one entry.
                    val matchArr = city.optJSONArray("match")
                    City(
                        name = city.getString("name"),
                        match = if (matchArr != null)
                            (0 until matchArr.length()).map { matchArr.getString(it) }
                        else listOf(city.getString("name")),
                        apps = parseApps(city.optJSONArray("apps"), code),
                        kunde = parseWarnings(city.optJSONArray("kunde")),
                        eu = parseStringList(city.optJSONArray("eu")),
                        klima = parseClimate(city.optJSONObject("klima"), city.optJSONArray("ll"))
                    )
                }
            } ?: emptyList()

            Country(
                code = code,
                name = c.getString("name"),
                flag = c.optString("flag", ""),
                apps = parseApps(c.optJSONArray("apps"), code),
                cities = cities,
                note = c.optString("note", ""),
                checked = c.optString("checked", ""),
                lgbtqNote = c.optString("lgbtq_note", ""),
                continent = c.optString("cont", ""),
                info = c.optJSONObject("info")?.let { parseCountryInfo(it) }
            )
        }

        // Prides und Events werden zu einer gemeinsamen Liste zusammengefuehrt.
        val prides = parseEvents(root, "prides", infoFallback = false) +
            parseEvents(root, "events", infoFallback = true)

        // Upper-cased into a set, so lookups must use upper-case codes; duplicates collapse.
        val regionRef = parseStringList(root.optJSONArray("region_ref"))
            .map { it.uppercase() }.toSet()

        return Dataset(
            version = root.getString("version"),
            categories = categories,
            countries = countries,
            prides = prides,
            regionRef = regionRef
        )
    }

    // Jedes Teilfeld von "info" wird einzeln optional geparst. Sind alle ausgewerteten
    // Teilfelder (ausser hz und tip_src) leer, gibt es keine Info-Sektion.
    private fun parseCountryInfo(info: JSONObject): CountryInfo? {
        // Non-object entries in the currency array are skipped; entries with a blank code are
        // dropped a few lines later.
        val currencyRaw = info.optJSONArray("currency")?.let { arr ->
            (0 until arr.length()).mapNotNull { k ->
                val o = arr.optJSONObject(k)
                o?.let { it.optString("code") to it.optString("name") }
            }
        } ?: emptyList()
        val emergency = parseStringList(info.optJSONArray("emergency"))
        val plugs = parseStringList(info.optJSONArray("plugs"))
        // Values may be numbers or strings in JSON; each becomes text first, and anything that is
        // not a whole number, such as "220/240", is dropped.
        val voltage = parseStringList(info.optJSONArray("voltage")).mapNotNull { it.toIntOrNull() }
        val frequency = parseStringList(info.optJSONArray("hz")).mapNotNull { it.toIntOrNull() }
        val currency = currencyRaw.filter { it.first.isNotBlank() }
        val drive = info.optString("drive", "")
        val calling = parseStringList(info.optJSONArray("calling"))
        val tip = info.optString("tip", "")
        val tipSrc = info.optString("tip_src", "")
        // Only holidays whose date is exactly ten characters, as in the YYYY-MM-DD form, are kept;
        // missing "d" gives "" and is filtered out.
        val holidays = info.optJSONArray("holidays")?.let { arr ->
            (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it) }
                .map { h ->
                    Holiday(
                        date = h.optString("d"),
                        name = h.optString("n"),
                        note = h.optString("e", ""),
                        regional = h.optInt("r", 0) == 1
                    )
                }
                .filter { it.date.length == 10 }
        } ?: emptyList()
        val eu = info.optJSONObject("eu")?.let { o ->
            EuInfo(
                euMember = o.optString("eu"),
                schengen = o.optString("schengen"),
                schengenFull = o.optString("schengen_full"),
                euro = o.optString("euro"),
                euroCash = o.optString("euro_cash"),
                eea = o.optBoolean("eea", false),
                left = o.optString("eu_left"),
                notes = parseStringList(o.optJSONArray("notes"))
            )
        }
        val kunde = parseWarnings(info.optJSONArray("kunde"))
        // Climate coordinates come from the "ll" array inside the klima object itself, unlike
        // cities, whose "ll" sits beside "klima".
        val klima = info.optJSONObject("klima")?.let { k ->
            parseClimate(k, k.optJSONArray("ll"))
        }
        // Frequency and the tip source alone do not make an info block; a country with only "hz"
        // values gets info = null.
        if (emergency.isEmpty() && plugs.isEmpty() && voltage.isEmpty() && currency.isEmpty()
            && drive.isBlank() && calling.isEmpty() && tip.isBlank() && holidays.isEmpty()
            && eu == null && kunde.isEmpty() && klima == null) return null
        return CountryInfo(
            emergency = emergency,
            plugs = plugs,
            voltage = voltage,
            frequency = frequency,
            currency = currency,
            drive = drive,
            calling = calling,
            tip = tip,
            tipSrc = tipSrc,
            holidays = holidays,
            eu = eu,
            kunde = kunde,
            climate = klima
        )
    }

    /**
     * Liest eine Liste von Events im data.json-Schema.
     * [infoFallback] wird in jedes Event uebernommen (true fuer "events", false fuer
     * "prides") und setzt bei true den Standardtyp "fest", falls "type" fehlt.
     */
    fun parseEvents(obj: JSONObject, key: String, infoFallback: Boolean): List<Pride> {
        // A missing or non-array key yields an empty list, so "prides" and "events" are each
        // optional.
        val arr = obj.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Pride(
                name      = o.optString("name"),
                city      = o.optString("city"),
                country   = o.optString("cc").uppercase(),
                lat       = o.optDouble("lat", 0.0),
                lon       = o.optDouble("lon", 0.0),
                start     = o.optString("start", "").let { if (it.length == 10) it else "" },
                end       = o.optString("end", "").let   { if (it.length == 10) it else "" },
                month     = o.optInt("month", 0),
                website   = o.optString("url", ""),
                last      = o.optString("last", ""),
                lastCheck = o.optString("lc", ""),
                altServer = o.optJSONArray("alt")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
                type      = o.optString("type", if (infoFallback) "fest" else ""),
                category  = o.optString("cat", ""),
                days      = o.optJSONArray("days")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }.filter { it.length == 10 }.sorted()
                } ?: emptyList(),
                info      = infoFallback,
                place     = o.optString("place", "")
            )
        }
            .map { // Mehrtages/Tour -> Bereich aus den Tagen ableiten
                // A "days" list overrides start and end. The days are sorted as strings, so for
                // ten-character ISO dates the first and last are the earliest and latest.
                if (it.days.isNotEmpty()) it.copy(start = it.days.first(), end = it.days.last()) else it
            }
            .filter { it.name.isNotBlank() && (it.start.isNotEmpty() || it.month in 1..12) }
    }

    /**
     * available() is only a capacity hint for readString; the whole asset is read regardless.
     */
    fun loadBundledData(ctx: Context): Dataset {
        return ctx.assets.open("data.json").use { stream ->
            parseData(stream.readString(stream.available().toLong()))
        }
    }

    /**
     * Laedt den Cache (filesDir/data.json); fehlt er, kommt das gebuendelte Asset.
     * Ist die Cache-Version aelter als die des Assets, gewinnt das Asset. Ist der Cache
     * nicht lesbar, wird er samt Cache-Metadaten verworfen und das Asset geladen.
     * Sonst gewinnt das Asset nur, wenn seine Version hoeher ist als die des Caches.
     */
    fun loadCachedData(ctx: Context): Dataset {
        val cached = File(ctx.filesDir, "data.json")
        // Without a cache file the version checks are skipped and the asset is used directly.
        if (!cached.exists()) return loadBundledData(ctx)
        val prefs = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

        val bundledVersion = readVersion { ctx.assets.open("data.json") }
        // The version recorded in preferences is trusted first; only when none is stored is the
        // cache file's head scanned, and an unreadable head gives "".
        val cacheVersion = prefs.getString("dataCacheVersion", null)
            ?: readVersion { cached.inputStream() }.orEmpty()

        // Cache aelter als die mitgebuendelten Daten -> Asset laden
        if (bundledVersion != null && cacheVersion < bundledVersion) return loadBundledData(ctx)

        // A parse failure deletes the cache file and its version, ETag and Last-Modified entries,
        // so the next download is not sent as a conditional request for a file that is gone.
        val fromCache = try {
            parseData(FileInputStream(cached).readString(cached.length()))
        } catch (_: Exception) {
            cached.delete()
            prefs.edit().remove("dataCacheVersion")
                .remove("dataCacheEtag")
                .remove("dataCacheLastMod").apply()
            return loadBundledData(ctx)
        }
        // Keeps the recorded version in line with the parsed file, so later calls can take the
        // shortcut at the top without reading the file.
        val recordedVersion = prefs.getString("dataCacheVersion", null)
        if (fromCache.version != recordedVersion) {
            prefs.edit().putString("dataCacheVersion", fromCache.version).apply()
        }
        // Asset-Version unbekannt oder neuer als der Cache -> Asset gewinnt, wenn hoeher
        if (bundledVersion == null || fromCache.version < bundledVersion) {
            val bundled = loadBundledData(ctx)
            if (bundled.version > fromCache.version) return bundled
        }
        return fromCache
    }

    /** Liest den "version"-Wert aus den ersten 1024 Bytes eines data.json-Streams,
     *  ohne den Datensatz zu parsen. */
    fun readVersion(open: () -> InputStream?): String? {
        // Returns null if opening throws or gives no stream, so callers treat an unreadable source
        // as "version unknown".
        val stream = try { open() } catch (_: Exception) { return null } ?: return null
        return try {
            stream.use {
                val head = ByteArray(1024)
                var total = 0
                // read may return fewer bytes than asked, so it loops until 1024 bytes are
                // collected or the stream ends; the version must appear within that head to be
                // found.
                while (total < 1024) {
                    val read = it.read(head, total, 1024 - total)
                    if (read < 0) break
                    total += read
                }
                versionPattern.find(String(head, 0, total, Charsets.UTF_8))?.groupValues?.get(1)
            }
        } catch (_: Exception) { null }
    }

    /** Streamt einen Eingabestrom komplett in einen String. `sizeHint` bestimmt die
     *  initiale Kapazitaet; ausserhalb von 1..Int.MAX_VALUE wird mit 1 MiB gestartet. */
    fun InputStream.readString(sizeHint: Long): String {
        val initial =
            if (sizeHint in 1..Int.MAX_VALUE.toLong()) sizeHint.toInt() else (1 shl 20)
        val out = StringBuilder(initial)
        // Closing the reader also closes this stream, so callers need not close it themselves.
        InputStreamReader(this, Charsets.UTF_8).use { reader ->
            val buffer = CharArray(16384)
            while (true) {
                val n = reader.read(buffer)
                if (n < 0) break
                out.appendRange(buffer, 0, n)
            }
        }
        return out.toString()
    }

    fun parseApps(arr: JSONArray?, countryCode: String): List<AppEntry> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            AppEntry(
                name = o.getString("name"),
                pkg = o.optString("pkg").ifBlank { null },
                website = o.optString("url").ifBlank { null },
                category = o.optString("cat", "misc"),
                note = o.optString("note", ""),
                anlaufstelle = o.optBoolean("mine", false),
                src = o.optString("src").ifBlank { null },
                essential = o.optBoolean("ess", false),
                use = o.optString("use", "ok").ifBlank { "ok" },
                important = o.optString("req", ""),
                usualLabel = o.optString("where", ""),
                scopeCountries = o.optJSONArray("countries")?.let { sc ->
                    (0 until sc.length()).map { sc.getString(it).uppercase() }
                } ?: emptyList(),
                dl = o.optBoolean("nostore", false),
                downloadUrl = o.optString("dl").ifBlank { null },
                iosAppId = o.optLong("ios", 0L),
                iconPath = o.optString("ic").takeIf(iconPattern::matches),
                countryCode = if (countryCode == "WW") "" else countryCode,
                platforms = parseStringList(o.optJSONArray("pn"))
            )
        }
    }

    fun parseWarnings(arr: JSONArray?): List<CustomerItem> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            CustomerItem(o.optString("art"), o.optString("de"), o.optString("src"))
        }.filter { it.de.isNotBlank() && it.art in setOf("warnung", "do", "dont", "gesetz", "fakt") }
    }

    // Beliebige Zellen der Liste werden als Text uebernommen
    fun parseStringList(arr: JSONArray?): List<String> =
        if (arr == null) emptyList()
        else (0 until arr.length()).map { arr.get(it).toString() }

    /**
     * Klima-Block einer Stadt/eines Landes aus data.json parsen. Liefert null, wenn
     * der Block oder ll (mindestens zwei Werte) fehlt.
     */
    fun parseClimate(obj: JSONObject?, ll: JSONArray?): ClimateData? {
        if (obj == null || ll == null || ll.length() < 2) return null
        // Non-numeric cells become NaN here; in mm and rt, toInt then turns NaN into 0.
        fun arr(key: String) = obj.optJSONArray(key)?.let { a ->
            (0 until a.length()).map { a.optDouble(it) }
        } ?: emptyList()
        val climate = ClimateData(
            hi = arr("hi"), lo = arr("lo"),
            mm = arr("mm").map { it.toInt() }, rt = arr("rt").map { it.toInt() },
            lat = ll.optDouble(0), lon = ll.optDouble(1),
            ort = obj.optString("ort", ""),
            quelle = obj.optString("q", ""),
            stand = obj.optString("st", "")
        )
        // Nur vollstaendige 12-Monats-Reihen und gueltige Koordinaten (optDouble
        // liefert NaN fuer fehlende oder nicht-numerische Werte) werden uebernommen.
        val vollstaendig = listOf(climate.hi, climate.lo, climate.mm, climate.rt)
            .all { it.size == 12 }
        // Example: a block whose "lo" has 11 values, or whose ll holds a non-numeric latitude,
        // yields null, just like a missing block.
        return climate.takeIf {
            vollstaendig && !it.lat.isNaN() && !it.lon.isNaN()
        }
    }

    /**
     * Laedt data.json vom Server (bedingt per ETag/Last-Modified), schreibt sie ueber eine
     * Temp-Datei in den Cache und aktualisiert die gecachten Sichten. Liefert den neuen,
     * lokalisierten Datensatz; null bei 304 oder wenn die geladene Version nicht neuer
     * als [current] ist.
     */
    fun downloadData(ctx: Context, current: Dataset, progress: ProgressListener): Dataset? {
        Localizer.instance.applyLocale(ctx)
        val appCtx = ctx.applicationContext ?: ctx
        val prefs = appCtx.getSharedPreferences("app", Context.MODE_PRIVATE)
        val target = File(appCtx.filesDir, "data.json")
        val tmp = File(appCtx.filesDir, "data.json.tmp")
        val conn = URL("https://catalog.example/data.json").openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.useCaches = false
        conn.setRequestProperty("Accept-Encoding", "gzip")
        // Validators are sent only when a cache file exists, so a 304 can never leave the app
        // without any cached data.
        if (target.exists()) {
            prefs.getString("dataCacheEtag", null)?.let { conn.setRequestProperty("If-None-Match", it) }
            prefs.getString("dataCacheLastMod", null)?.let { conn.setRequestProperty("If-Modified-Since", it) }
        }
        try {
            val code = conn.responseCode
            if (code == 304) return null
            // Any status other than 200 or 304 is raised as an exception to the caller; the
            // connection is still closed by the outer finally.
            if (code != 200) throw Exception("HTTP $code")
            val total = conn.contentLengthLong
            // The counter sits beneath the GZIP layer, so progress counts bytes as received, which
            // is what Content-Length measures for a compressed body.
            val counting = ByteCountingStream(conn.inputStream)
            val gzip = "gzip".equals(conn.contentEncoding, ignoreCase = true)
            // A first report goes out before any data: 0 percent with a known size, -1 when the
            // length is unknown.
            progress.onProgress(if (total > 0L) 0 else -1, 0L, total)
            try {
                val input = if (gzip) GZIPInputStream(counting, 16384) else counting
                input.use { inp ->
                    FileOutputStream(tmp).use { out ->
                        val buffer = ByteArray(16384)
                        // Starts at -2, which no real value takes, so the first chunk is always
                        // reported, including the -1 case.
                        var lastPercent = -2
                        while (true) {
                            val n = inp.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            val done = counting.bytesRead
                            val percent =
                                if (total > 0L) (100 * done / total).toInt().coerceIn(0, 100) else -1
                            // Bei bekannter Groesse nur bei geaendertem Prozentwert melden
                            if (percent == lastPercent && total > 0L) continue
                            progress.onProgress(percent, done, total)
                            lastPercent = percent
                        }
                        // Forces the bytes to disk before the rename below, so the cache file is
                        // never replaced by data still buffered in memory.
                        out.fd.sync()
                    }
                }
                val done = counting.bytesRead
                progress.onProgress(100, done, if (total <= 0L) done else total)
                // The download is parsed from the temp file before it replaces the cache; a JSON
                // error propagates and the finally block deletes the temp file.
                val fresh = parseData(FileInputStream(tmp).readString(tmp.length()))
                // An older download is discarded. An equal version is still moved into the cache
                // and its validators stored, but returns null because nothing changed.
                if (fresh.version < current.version) return null
                if (!tmp.renameTo(target)) throw Exception("data.json")
                prefs.edit()
                    .putString("dataCacheVersion", fresh.version)
                    .putString("dataCacheEtag", conn.getHeaderField("ETag"))
                    .putString("dataCacheLastMod", conn.getHeaderField("Last-Modified"))
                    .commit()
                if (fresh.version == current.version) return null
                // Both cached views are replaced under the lock, so getData never sees a new base
                // paired with an old localized view.
                return synchronized(lock) {
                    cachedData = fresh
                    val localized = Localizer.instance.localizeTemplate(fresh)
                    cachedEntry = Localizer.instance.language to localized
                    localized
                }
            } finally {
                // After a successful rename the temp file no longer exists, so this only removes
                // leftovers from failed or rejected downloads.
                tmp.delete()
            }
        } finally {
            conn.disconnect()
        }
    }

}
