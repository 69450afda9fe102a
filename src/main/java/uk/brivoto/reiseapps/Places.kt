/*
 * Finds LGBTQ-tagged places around a location, and the time zone of a point, by sending Overpass
 * QL queries to endpoints chosen from the coordinates. query builds a bounding box from the radius
 * and posts the same query to every endpoint at once, each on its own daemon thread. It takes the
 * first parsed list from a shared queue and trims it to the real circle; otherwise it turns each
 * failure into a per-host reason inside an AllFailedException. timezone tries the endpoints one
 * after another instead. Both go through post, which records each connection in a caller-supplied
 * list so query can abort pending requests.
 */
package uk.brivoto.reiseapps

import android.location.Location
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

object Places {

    /**
     * Sent as the User-Agent header on every request made by post.
     */
    private const val UA = "LocalAppFinder/1.0 (Android; +https://places.example)"

    /* Auswahl nach Aufenthaltsort:
     * Europa       -> eigene Instanz
     * Nordamerika  -> NA-Instanz */
    private fun endpoints(lat: Double, lon: Double): List<String> {
        // The two regional boxes do not overlap in longitude, so the list holds two or three
        // entries, with any regional endpoint first. Order matters only for timezone, which tries
        // them in sequence.
        val out = ArrayList<String>()
        if (lat in 34.0..72.0 && lon in -25.0..45.0)
            out.add("https://ovp.example/api/interpreter")
        if (lat in 14.0..84.0 && lon in -170.0..-50.0)
            out.add("https://ovp.example/api-na/interpreter")
        // Fallbacks (immer, hinten)
        out.add("https://overpass-api.de/api/interpreter")
        out.add("https://overpass.private.coffee/api/interpreter")
        return out
    }

    /** Server meldet Überlastung (HTTP 429 oder 504) */
    class BusyException : IOException("Server ausgelastet")

    /** Alle Endpunkte ausgefallen; [busy] true, wenn mind. einer überlastet war */
    class AllFailedException(
        val reasons: List<String>,
        val busy: Boolean,
        val timeout: Boolean
    ) : IOException(reasons.joinToString("\n"))

    /**
     * Maps an exception to a short reason phrase. query later compares the phrase to
     * "Zeitüberschreitung" to set its timeout flag.
     */
    private fun reason(e: Exception): String = when (e) {
        is BusyException -> "ausgelastet"
        is UnknownHostException -> "Adresse nicht auflösbar (DNS, VPN oder Werbeblocker?)"
        is SocketTimeoutException -> "Zeitüberschreitung"
        is ConnectException -> "Verbindung abgelehnt"
        is SSLException -> "Sichere Verbindung fehlgeschlagen"
        else -> {
            // parse throws IOException("timeout") when the server reports a timed-out runtime
            // error, and this branch maps it to the same phrase as a socket timeout.
            val m = e.message.orEmpty()
            when {
                "timeout" in m.lowercase() -> "Zeitüberschreitung"
                else -> e.message ?: e.javaClass.simpleName
            }
        }
    }

    /** Alle Einträge im Umkreis (Meter) um den Standort. Alle Server werden gleichzeitig
     * gefragt; die erste gültige Antwort gewinnt, die übrigen Verbindungen werden abgebrochen. */
    fun query(lat: Double, lon: Double, radiusM: Int): List<Place> {
        // 111,320 m is roughly one degree of latitude, so a 1,000 m radius gives dLat ≈ 0.00898.
        val dLat = radiusM / 111_320.0
        // Longitude degrees shrink with cos(lat). At lat 60, dLon ≈ 0.01797. The cosine is clamped
        // at 0.2, so at lat 85 (cos ≈ 0.087) dLon stays at ≈ 0.0449 instead of growing without
        // bound near the poles.
        val dLon = radiusM / (Math.max(0.2, Math.cos(Math.toRadians(lat))) * 111_320.0)
        // Overpass expects the box as (south,west,north,east). It is only a coarse prefilter; the
        // exact radius is applied after parsing.
        val bbox = "(${coord(lat - dLat)},${coord(lon - dLon)},${coord(lat + dLat)},${coord(lon + dLon)})"

        // Unions nodes, ways and relations that carry any of the seven keys. "out center" gives
        // ways and relations a center point, which parse needs, and the output is capped at 500
        // elements.
        val query = "[out:json][timeout:25];(" +
            "nwr[\"lgbtq\"]$bbox;" +
            "nwr[\"gay\"]$bbox;" +
            "nwr[\"lesbian\"]$bbox;" +
            "nwr[\"lgbtq:gay\"]$bbox;" +
            "nwr[\"lgbtq:men\"]$bbox;" +
            "nwr[\"lgbtq:lesbian\"]$bbox;" +
            "nwr[\"lgbtq:women\"]$bbox;" +
            ");out center tags 500;"

        val eps = endpoints(lat, lon)
        // Each worker puts exactly one (endpoint, result) pair here. The result is either a
        // List<Place> or the Exception it caught.
        val done = LinkedBlockingQueue<Pair<String, Any>>()
        // Synchronized because workers add connections while the finally block may iterate them
        // from this thread.
        val conns = Collections.synchronizedList(ArrayList<HttpURLConnection>())
        val threads = ArrayList<Thread>()

        fun fire(base: String) {
            // Daemon threads cannot keep the process alive if a request hangs after query has
            // returned.
            Thread {
                val res: Any = try {
                    parse(post(base, query, conns))
                } catch (e: Exception) {
                    // The exception is passed back as a value so the collecting loop can build a
                    // per-host reason from it.
                    e
                }
                done.offer(base to res)
            }.apply { isDaemon = true }.also { it.start() }.also { threads.add(it) }
        }

        eps.forEach(::fire)  // T=0 alle gleichzeitig

        val reasons = ArrayList<String>()
        var busy = false
        var timeout = false
        val deadline = System.currentTimeMillis() + TOTAL_MS

        try {
            // Höchstens eine Antwort pro Endpunkt
            repeat(eps.size) {
                val left = deadline - System.currentTimeMillis()
                // Waits only for the time left until the shared deadline, so the total wait never
                // exceeds TOTAL_MS whatever the number of endpoints.
                val item = if (left > 0) done.poll(left, TimeUnit.MILLISECONDS) else null
                // A null here means the deadline passed with some endpoints still silent.
                if (item == null) {
                    // Gesamtzeit abgelaufen → noch fehlende Server als „Zeitüberschreitung" melden
                    val seen = reasons.map { it.substringBefore(":") }.toSet()
                    // Every host that has not yet recorded a reason is reported as timed out.
                    // Reasons start with "host:", so substringBefore recovers the host.
                    eps.map { URL(it).host }.filter { it !in seen }.forEach {
                        reasons.add("$it: ${t("Zeitüberschreitung")}")
                    }
                    throw AllFailedException(reasons, busy, timeout = true)
                }
                val (base, result) = item
                // Any list counts as success, even an empty one, so the fastest valid answer wins.
                // The return inside repeat leaves query itself, and the finally block still runs.
                if (result is List<*>) {
                    @Suppress("UNCHECKED_CAST")
                    return (result as List<Place>).filter { p ->
                        val res = FloatArray(1)
                        // Drops bounding-box corner hits farther than radiusM from the centre
                        // point.
                        Location.distanceBetween(lat, lon, p.lat, p.lon, res)
                        res[0] <= radiusM
                    }
                }
                val e = result as Exception
                val why = reason(e)
                if (e is BusyException) busy = true
                // Compares against the untranslated phrase returned by reason, before t is
                // applied.
                if (why == "Zeitüberschreitung") timeout = true
                reasons.add("${URL(base).host}: ${t(why)}")
            }
            // Reached only when every endpoint answered with a failure before the deadline.
            throw AllFailedException(reasons, busy, timeout)
        } finally {
            // Disconnecting unblocks slower requests still in flight after a winner or a failure.
            // Iterating a synchronized list requires holding its lock.
            synchronized(conns) { conns.forEach { runCatching { it.disconnect() } } }
            threads.forEach { it.interrupt() }
        }
    }

    // Gesamtzeit gegen alle Endpunkte
    private const val TOTAL_MS = 50_000L

    /** Zeitzone für einen Punkt aus den OSM-Flächen mit timezone-Tag.
     * Nimmt die Zone mit dem höchsten admin_level.
     * Server werden nacheinander gefragt – fallen alle aus, null. */
    fun timezone(lat: Double, lon: Double): String? {
        // is_in collects the areas that contain the point, and only those carrying a timezone tag
        // are printed.
        val query = "[out:json][timeout:10];" +
            "is_in(${coord(lat)},${coord(lon)})->.a;" +
            "area.a[\"timezone\"];" +
            "out tags;"
        // Unlike query, this is sequential. An exception or a response without elements moves on
        // to the next endpoint.
        for (base in endpoints(lat, lon)) try {
            // A fresh list is passed because no connection here needs to be aborted from another
            // thread.
            val els = JSONObject(post(base, query, ArrayList())).optJSONArray("elements")
                ?: continue
            var best: String? = null
            var bestLevel = -1
            for (i in 0 until els.length()) {
                val tags = els.getJSONObject(i).optJSONObject("tags") ?: continue
                val tz = tags.optString("timezone")
                if (tz.isBlank()) continue
                // Nur Zonen, die das System kennt
                if (TimeZone.getTimeZone(tz).id != tz) continue
                // A missing or non-numeric admin_level counts as 0. That still beats the starting
                // -1, so such a zone can be chosen when nothing else qualifies.
                val level = tags.optString("admin_level").toIntOrNull() ?: 0
                if (level > bestLevel) {
                    bestLevel = level
                    best = tz
                }
            }
            // Returns even when best is null, so a valid answer without a usable zone ends the
            // search.
            return best  // erste Antwort zählt
        } catch (_: Exception) {
            // nächster Endpunkt
        }
        return null
    }

    // 5 Nachkommastellen, unabhängig von der Gerätesprache
    private fun coord(d: Double) = String.format(Locale.ROOT, "%.5f", d)

    /**
     * Registers the connection before any I/O so another thread can disconnect it to cancel a
     * blocked connect or read.
     */
    private fun post(base: String, q: String, conns: MutableList<HttpURLConnection>): String {
        val con = URL(base).openConnection() as HttpURLConnection
        conns.add(con)
        try {
            con.requestMethod = "POST"
            con.connectTimeout = 15_000
            // Matches TOTAL_MS, so in query the shared deadline normally ends the wait first.
            con.readTimeout = 50_000
            con.doOutput = true
            con.setRequestProperty("User-Agent", UA)
            con.setRequestProperty("Accept", "application/json")
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            con.outputStream.use { os ->
                os.write(("data=" + URLEncoder.encode(q, "UTF-8")).toByteArray(Charsets.UTF_8))
            }
            return when (val code = con.responseCode) {
                // 429/504: Server überlastet
                429, 504 -> throw BusyException()
                // Any status other than 200, 429 or 504 becomes an IOException with the code as
                // its message.
                200 -> con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                else -> throw IOException("HTTP $code")
            }
        } finally {
            con.disconnect()
        }
    }

    // Overpass kann einen Fehler mit HTTP 200 liefern ("remark": "... runtime error: ...")
    private fun parse(text: String): List<Place> {
        val root = JSONObject(text)
        val remark = root.optString("remark", "")
        // Such a response is HTTP 200, yet it holds no usable data. The message "timeout" lets
        // reason classify it as a timeout.
        if ("runtime error" in remark.lowercase()) {
            throw IOException(if ("timed out" in remark.lowercase()) "timeout" else remark)
        }
        val els = root.optJSONArray("elements") ?: return emptyList()
        val result = ArrayList<Place>()
        val seen = HashSet<String>()   // Duplikate nach Name und Position
        for (i in 0 until els.length()) {
            val el = els.getJSONObject(i)
            val tags = el.optJSONObject("tags") ?: continue
            // Toiletten überspringen
            if (tags.optString("amenity") == "toilets") continue
            // Primary requires primary/only on lgbtq, but primary/only/yes on the gay and lesbian
            // keys. So gay=yes counts as primary while lgbtq=yes only counts as welcome.
            val pri = setOf("primary", "only")
            val en = setOf("primary", "only", "yes")
            val anyPrimary = tags.optString("gay") in en ||
                tags.optString("lgbtq:gay") in en ||
                tags.optString("lgbtq:men") in en
            val anyLesbian = tags.optString("lesbian") in en ||
                tags.optString("lgbtq:lesbian") in en ||
                tags.optString("lgbtq:women") in en
            val primary = tags.optString("lgbtq") in pri || anyPrimary || anyLesbian
            val welcome = listOf("lgbtq", "gay", "lesbian", "lgbtq:gay", "lgbtq:men", "lgbtq:lesbian", "lgbtq:women")
                .any { tags.optString(it) == "welcome" } || tags.optString("lgbtq") == "yes"
            if (!primary && !welcome) continue
            val lat: Double
            val lon: Double
            // Nodes carry lat/lon directly. Ways and relations rely on the center requested by
            // "out center".
            if (el.has("lat")) {
                lat = el.getDouble("lat"); lon = el.getDouble("lon")
            } else {
                val center = el.optJSONObject("center") ?: continue   // Weg/Bereich ohne Center skip
                lat = center.getDouble("lat"); lon = center.getDouble("lon")
            }
            val kind = kindOf(tags)
            // Falls back through name, name:de and name:en to the translated kind.
            val name = tags.optString("name").ifBlank {
                tags.optString("name:de").ifBlank { tags.optString("name:en").ifBlank { t(kind) } }
            }
            // Four decimals is about 11 m of latitude. The same name at 52.52001 and 52.52003
            // rounds to one key, so only the first entry is kept.
            val key = name.lowercase() + "|" + String.format(Locale.ROOT, "%.4f,%.4f", lat, lon)
            if (!seen.add(key)) continue
            val street = listOf(tags.optString("addr:street"), tags.optString("addr:housenumber"))
                .filter { it.isNotBlank() }.joinToString(" ")
            val city = listOf(tags.optString("addr:postcode"), tags.optString("addr:city"))
                .filter { it.isNotBlank() }.joinToString(" ")
            // For example, street "Hauptstr 5" and city "10115 Berlin" give "Hauptstr 5, 10115
            // Berlin". Blank parts are dropped without leaving stray separators.
            val address = listOf(street, city).filter { it.isNotBlank() }.joinToString(", ")
            result.add(
                Place(
                    name, kind,
                    if (primary) "primary" else "welcome",
                    lat, lon,
                    address,
                    tags.optString("opening_hours"),
                    tags.optString("website").ifBlank {
                        // Website falls back through website, contact:website and url.
                        tags.optString("contact:website").ifBlank { tags.optString("url") }
                    },
                    anyPrimary,
                    anyLesbian
                )
            )
        }
        return result
    }

    private fun kindOf(t: JSONObject): String {
        val a = t.optString("amenity")
        val l = t.optString("leisure")
        val tour = t.optString("tourism")
        val shop = t.optString("shop")
        // The first matching branch wins, so amenity takes precedence over leisure, tourism and
        // shop. Any unlisted shop value becomes "Geschäft" before healthcare, office or club are
        // checked.
        return when {
            a == "bar" -> "Bar"
            a == "pub" -> "Kneipe"
            a == "nightclub" -> "Club"
            a == "cafe" -> "Café"
            a == "restaurant" -> "Restaurant"
            a == "fast_food" -> "Imbiss"
            a == "theatre" -> "Theater"
            a == "cinema" -> "Kino"
            a == "sauna" -> "Sauna"
            a == "arts_centre" -> "Kulturzentrum"
            a == "community_centre" -> "Community-Zentrum"
            a == "library" -> "Bibliothek"
            a == "stripclub" -> "Stripclub"
            a == "social_centre" || a == "social_facility" -> "Beratung und Soziales"
            a == "doctors" || a == "clinic" -> "Gesundheit"
            l == "sports_centre" || l == "sports_club" -> "Sport"
            l == "fitness_centre" -> "Fitnessstudio"
            l == "dance" -> "Tanzlokal"
            l == "sauna" -> "Sauna"
            l == "beach_resort" || l == "beach" -> "Strand"
            tour == "museum" -> "Museum"
            tour == "attraction" -> "Sehenswürdigkeit"
            tour == "hotel" -> "Hotel"
            tour == "hostel" -> "Hostel"
            tour == "guest_house" -> "Pension"
            tour == "apartment" -> "Ferienwohnung"
            t.optString("natural") == "beach" -> "Strand"
            shop == "hairdresser" -> "Friseur"
            shop == "books" -> "Buchhandlung"
            shop == "erotic" -> "Erotikladen"
            shop == "clothes" -> "Kleidung"
            shop.isNotEmpty() -> "Geschäft"
            t.has("healthcare") -> "Gesundheit"
            t.has("office") || t.has("club") -> "Verein oder Organisation"
            else -> "Ort"
        }
    }
}
