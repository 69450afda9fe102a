/*
 * Turns the travel JSON into a Dataset and keeps a newer downloaded copy in the app's files
 * directory. load reads the bundled asset on every call and prefers the cached copy only when its
 * version is not lower. update downloads the live file, reports progress and writes it to the
 * cache only when it is strictly newer than the dataset passed in. Both paths go through parse,
 * which registers region_ref before building apps and hands the result to I18n.localize.
 */
package uk.brivoto.reiseapps

import app.ui.Category
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Lädt das gebündelte Asset; aktualisiert bei Bedarf von der Live-URL. */
object DataRepo {

    /**
     * File name in filesDir that update writes and load reads back.
     */
    private const val CACHE = "data.json"
    const val DATA_URL = "https://travel-data.example/data.json"

    /**
     * Returns the cached dataset when it parses and its version is at least the asset's. On a
     * parse failure the cache file is deleted and the asset is used; an older but valid cache is
     * left on disk yet ignored.
     */
    fun load(ctx: Context): Dataset {
        I18n.init(ctx)
        // Der App-Daten-Cache wird nur genutzt, wenn er mindestens die Version des gebündelten Assets hat.
        val cache = File(ctx.filesDir, CACHE)
        // The asset is always read, even when the cache wins, because its version is the threshold
        // the cache must reach.
        val text = ctx.assets.open("data.json").bufferedReader().use { it.readText() }
        val asset = parse(text)
        if (cache.exists()) {
            try {
                val c = parse(cache.readText())
                if (c.version >= asset.version) return c      // versions-gleich/neuer → Cache gewinnt
            } catch (_: Exception) {
                // Deleting a cache that cannot be parsed stops every later load from failing on it
                // again.
                cache.delete()
            }
            // Parsing the cache set its region_ref; the asset that wins is parsed again for its own.
            return parse(text)
        }
        return asset
    }

    /**
     * Blocking download on the calling thread. It returns the new dataset only when its version is
     * higher than current and null otherwise. It throws on a non-200 status, a network error or
     * invalid JSON. onProgress receives percent (-1 when the size is unknown), bytes read and the
     * total.
     */
    fun update(ctx: Context, current: Dataset, onProgress: (Int, Long, Long) -> Unit = { _, _, _ -> }): Dataset? {
        I18n.init(ctx)
        // The timestamp query parameter makes every request URL unique, which keeps caches from
        // serving an old copy.
        val conn = (URL("$DATA_URL?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Accept-Encoding", "identity")  // keine Decompression → contentLength = wire bytes
        }
        return try {
            // The throw still runs the finally block, so the connection is always disconnected.
            if (conn.responseCode != 200) throw Exception("HTTP ${conn.responseCode}")
            // contentLength kann fehlen (chunked) → dann unbestimmter
            // Fortschritt (-1). Bytes werden IMMER gezählt.
            val total = conn.contentLengthLong
            // Sizing the buffer to the announced length avoids regrowing it during the read.
            val buffer = ByteArrayOutputStream(if (total > 0) total.toInt() else 65536)
            val chunk = ByteArray(16384)
            var downloaded = 0L
            // Starting at -2 means the first computed percent, even -1, differs, so the first
            // block is always reported.
            var lastPct = -2
            // Initial callback: 0% for a known size, -1 for an unknown one.
            onProgress(if (total > 0) 0 else -1, 0L, total)
            conn.inputStream.use { input ->
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    buffer.write(chunk, 0, n)
                    downloaded += n
                    // Example: a total of 200000 bytes with 16384 read gives 1638400 / 200000 = 8.
                    val pct = if (total > 0) (downloaded * 100 / total).toInt().coerceIn(0, 100) else -1
                    // Bei unbekanntem Total jeden Block melden, damit die Bytezahl live mitzählt.
                    if (pct != lastPct || total <= 0) {
                        lastPct = pct
                        onProgress(pct, downloaded, total)
                    }
                }
            }
            // With an unknown size, the bytes read are reported as the total so that the final
            // numbers match.
            onProgress(100, downloaded, if (total > 0) total else downloaded) // "X von Y" endet im gleichen Moment wie die 100%
            val text = buffer.toString("UTF-8")
            val fresh = parse(text)
            // parse runs before the write, so JSON that does not parse never reaches the cache
            // file.
            if (fresh.version > current.version) {
                File(ctx.filesDir, CACHE).writeText(text)
                fresh
            } else null  // schon aktuell
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Builds the app entries of one country or city; home is the country code. A missing "name"
     * throws and aborts the whole parse. Blank optional strings become null. ic is kept only if it
     * is 8 to 300 characters of letters, digits, underscore, slash or hyphen.
     */
    private fun apps(arr: JSONArray?, home: String = ""): List<AppEntry> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            AppEntry(
                name = o.getString("name"),
                pkg = o.optString("pkg").ifBlank { null },
                url = o.optString("url").ifBlank { null },
                cat = o.optString("cat", "misc"),
                note = o.optString("note", ""),
                mine = o.optBoolean("mine", false),
                source = o.optString("src").ifBlank { null },
                ess = o.optBoolean("ess", false),
                use = o.optString("use", "ok").ifBlank { "ok" },
                req = o.optString("req", ""),
                where = o.optString("where", ""),
                countries = o.optJSONArray("countries")?.let { arr -> (0 until arr.length()).map { arr.getString(it).uppercase() } } ?: emptyList(),
                nostore = o.optBoolean("nostore", false),
                dl = o.optString("dl").ifBlank { null },
                ios = o.optLong("ios", 0L),
                ic = o.optString("ic").takeIf { i -> Regex("^[A-Za-z0-9_/-]{8,300}$").matches(i) },
                region = if (home == "WW") "" else home,  // "WW" trägt keinen Regionscode
                pn = strs(o.optJSONArray("pn")),
            )
        }
    }

    /**
     * Entries that are not objects are skipped. Only items with non-blank text and an art of
     * warnung, do, dont, gesetz or fakt survive.
     */
    private fun kunde(a: JSONArray?): List<KundeItem> {
        if (a == null) return emptyList()
        val items = mutableListOf<KundeItem>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            items.add(KundeItem(o.optString("art"), o.optString("de"), o.optString("src")))
        }
        return items.filter { it.text.isNotBlank() && it.art in setOf("warnung", "do", "dont", "gesetz", "fakt") }
    }

    /**
     * Returns null without an "eu" object; missing string fields become empty strings.
     */
    private fun eu(o: JSONObject?): EuInfo? {
        if (o == null) return null
        return EuInfo(
            eu = o.optString("eu"),
            schengen = o.optString("schengen"),
            schengenFull = o.optString("schengen_full"),
            euro = o.optString("euro"),
            euroCash = o.optString("euro_cash"),
            eea = o.optBoolean("eea", false),
            euLeft = o.optString("eu_left"),
            notes = strs(o.optJSONArray("notes")),
        )
    }

    /**
     * Needs at least two ll values. optDouble yields NaN for a missing or non-numeric lat/lon,
     * which rejects the block. The mm and rt values go through toInt, so a NaN month value becomes
     * 0 rather than rejecting the series.
     */
    private fun klima(o: JSONObject?, ll: JSONArray?): Klima? {
        if (o == null || ll == null || ll.length() < 2) return null
        val hi = klimaList(o, "hi"); val lo = klimaList(o, "lo")
        val mm = klimaList(o, "mm").map { it.toInt() }; val rt = klimaList(o, "rt").map { it.toInt() }
        val lat = ll.optDouble(0); val lon = ll.optDouble(1)
        val k = Klima(hi, lo, mm, rt, lat, lon, o.optString("ort", ""), o.optString("q", ""), o.optString("st", ""))
        // Nur vollständige Reihen (je 12 Monatswerte) und Lat/Lon nicht NaN, sonst null.
        return if (hi.size == 12 && lo.size == 12 && mm.size == 12 && rt.size == 12 && !lat.isNaN() && !lon.isNaN()) k else null
    }
    /**
     * A missing key gives an empty list, which then fails the 12-value check in klima.
     */
    private fun klimaList(o: JSONObject, key: String): List<Double> {
        val arr = o.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.optDouble(it) }
    }

    /**
     * Each element is stringified, so the number 230 becomes "230"; info turns such strings back
     * into ints and drops non-numeric ones.
     */
    private fun strs(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.get(it).toString() }

    /**
     * Returns null when the object is absent or when the built CountryInfo reports itself empty.
     */
    private fun info(o: JSONObject?): CountryInfo? {
        if (o == null) return null
        // Currency pairs are (code, name); pairs with a blank code are dropped below.
        val cur = o.optJSONArray("currency")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { it.optString("code") to it.optString("name") }
        } ?: emptyList()
        val info = CountryInfo(
            emergency = strs(o.optJSONArray("emergency")),
            plugs = strs(o.optJSONArray("plugs")),
            voltage = strs(o.optJSONArray("voltage")).mapNotNull { it.toIntOrNull() },
            hz = strs(o.optJSONArray("hz")).mapNotNull { it.toIntOrNull() },
            currency = cur.filter { it.first.isNotBlank() },
            drive = o.optString("drive", ""),
            calling = strs(o.optJSONArray("calling")),
            tip = o.optString("tip", ""),
            tipSrc = o.optString("tip_src", ""),
            holidays = o.optJSONArray("holidays")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                    .map { Holiday(
                        it.optString("d"), it.optString("n"),
                        it.optString("e", ""), it.optInt("r", 0) == 1
                    ) }
                    .filter { it.date.length == 10 }
            } ?: emptyList(),
            eu = eu(o.optJSONObject("eu")),
            kunde = kunde(o.optJSONArray("kunde")),
            klima = o.optJSONObject("klima")?.let { k -> klima(k, k.optJSONArray("ll")) },
        )
        return if (info.isEmpty()) null else info
    }

    /**
     * Throws if version, categories or countries is missing, or if a category, country or city
     * lacks a required string.
     */
    fun parse(text: String): Dataset {
        val root = JSONObject(text)
        // Region-Ref-Länder VOR den Apps registrieren; fehlt das Feld: leere Menge.
        setRegionRef(strs(root.optJSONArray("region_ref")).map { it.uppercase() }.toSet())
        val cats = root.getJSONArray("categories").let { a ->
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Category(o.getString("id"), o.getString("name"), o.optString("icon", ""))
            }
        }
        val countries = root.getJSONArray("countries").let { a ->
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val cities = o.optJSONArray("cities")?.let { ca ->
                    (0 until ca.length()).map { j ->
                        val c = ca.getJSONObject(j)
                        val ma = c.optJSONArray("match")
                        // Without a match array, the city matches only its own name.
                        val match = if (ma != null) (0 until ma.length()).map { ma.getString(it) } else listOf(c.getString("name"))
                        City(
                            c.getString("name"), match,
                            apps(c.optJSONArray("apps"), o.getString("code")), kunde(c.optJSONArray("kunde")),
                            strs(c.optJSONArray("eu")),
                            klima(c.optJSONObject("klima"), c.optJSONArray("ll")),
                        )
                    }
                } ?: emptyList()
                Country(
                    o.getString("code"), o.getString("name"), o.optString("flag", ""),
                    apps(o.optJSONArray("apps"), o.getString("code")), cities,
                    o.optString("note", ""), o.optString("checked", ""),
                    o.optString("lgbtq_note", ""), o.optString("cont", ""),
                    info(o.optJSONObject("info")),
                )
            }
        }
        // Non-object entries are skipped. A pride is kept only with a non-blank name and either a
        // start date or a month from 1 to 12.
        val prides = root.optJSONArray("prides")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val re = Pride(
                    name = o.optString("name"),
                    city = o.optString("city"),
                    cc = o.optString("cc").uppercase(),
                    lat = o.optDouble("lat", 0.0),
                    lon = o.optDouble("lon", 0.0),
                    start = o.optString("start", "").takeIf { s -> s.length == 10 } ?: "",
                    end = o.optString("end", "").takeIf { s -> s.length == 10 } ?: "",
                    month = o.optInt("month", 0),
                    url = o.optString("url", ""),
                    last = o.optString("last", ""),
                    lc = o.optString("lc", ""),
                    alt = o.optJSONArray("alt")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
                    type = o.optString("type", ""),
                    cat = o.optString("cat", ""),
                    days = o.optJSONArray("days")?.let { d ->
                        (0 until d.length()).map { d.optString(it) }
                            .filter { s -> s.length == 10 }.sorted()
                    } ?: emptyList(),
                )
                // Mit Einzeltagen ergeben sich start/end aus dem ersten und letzten Tag.
                if (re.days.isNotEmpty()) {
                    re.copy(start = re.days.first(), end = re.days.last())
                } else re
            }.filter { it.name.isNotBlank() && (it.start.isNotEmpty() || it.month in 1..12) }
        } ?: emptyList()
        // The assembled dataset is passed through I18n.localize, and that result is returned.
        return I18n.localize(Dataset(root.getString("version"), cats, countries, prides))
    }
}
