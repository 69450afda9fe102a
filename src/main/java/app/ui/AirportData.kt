/*
 * Loads airport and airline tables from bundled JSON assets into companion-level maps, resolves a
 * user query to an Airport, and translates UI text through downloaded per-language override files.
 * findAirport calls loadAirportData first, so a lookup sees either the parsed table or an empty
 * map. translate builds a pair of override maps for the current language and English, and caches
 * the pair together with its language. refreshCustomerFiles downloads newer files and clears that
 * cache, so the next translate call reads them from disk. All shared state sits in volatile
 * companion fields, and cache writes happen inside synchronized(this).
 */
package app.ui

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class AirportData {

    /**
     * The query is trimmed and upper-cased. An exact known three-letter code wins; otherwise "fly
     * to ber" becomes "FLY TO BER", "TO" is too short for the regex, and the first of "FLY" and
     * "BER" present in the table is returned.
     */
    fun findAirport(context: Context, query: String): Airport? {
        loadAirportData(context)
        val airports = AirportData.airports ?: return null
        val cleanQuery = query.trim().uppercase()

        if (cleanQuery.length == 3 && airports.containsKey(cleanQuery)) {
            return airports[cleanQuery]
        }

        // Otherwise take the first three-letter word that is a known airport code
        return Regex("\\b([A-Z]{3})\\b").findAll(cleanQuery)
            .mapNotNull { airports[it.value] }
            .firstOrNull()
    }

    @Synchronized
    fun loadAirportData(context: Context) {
        // Once both maps are set the assets are not parsed again, and @Synchronized keeps
        // concurrent first callers from parsing twice.
        if (airlines != null && airports != null) return
        try {
            val airlinesJson = context.assets.open("flug/airlines.json")
                .bufferedReader().use { it.readText() }
            val nAirlines = JSONObject(airlinesJson)
            val aMap = mutableMapOf<String, List<String>>()
            for (code in nAirlines.keys()) {
                val array = nAirlines.getJSONArray(code)
                aMap[code] = List(array.length()) { array.getString(it) }
            }
            airlines = aMap

            val airportsJson = context.assets.open("flug/flughaefen.json")
                .bufferedReader().use { it.readText() }
            val globalAirports = JSONObject(airportsJson)
            val gMap = mutableMapOf<String, Airport>()
            for (code in globalAirports.keys()) {
                val array = globalAirports.getJSONArray(code)
                // Positions 0 and 1 must be numbers; positions 2 and 3 fall back to empty strings
                // through optString when absent.
                gMap[code] = Airport(
                    array.getDouble(0), array.getDouble(1),
                    array.optString(2), array.optString(3)
                )
            }
            airports = gMap
        } catch (e: Exception) {
            // A failure keeps any map that was already assigned and empties only the missing one,
            // so both end up non-null and the early return stops any retry.
            if (airlines == null) airlines = emptyMap()
            if (airports == null) airports = emptyMap()
        }
    }

    fun translate(activity: MainActivity, text: String): String {
        val language = Localization.language
        if (language == "de" || text.isBlank()) return text

        // The cached pair is reused only when it was built for the current language; otherwise
        // both files are read inside the lock and stored with that language.
        val cache = if (cachedLanguage == language) translationCache else null
        val files = cache ?: synchronized(this) {
            val fresh = loadCustomerOverrides(activity, language) to
                if (language == "en") emptyMap()
                else loadCustomerOverrides(activity, "en")
            translationCache = fresh
            cachedLanguage = language
            fresh
        }

        // Lookup order is current-language overrides, then English, then the text unchanged; for
        // "en" the second map is empty.
        return files.first[text] ?: files.second[text] ?: text
    }

    fun refreshCustomerFiles(context: Context) {
        val language = Localization.language
        if (language == "de") return

        var updated = false
        // English is refreshed alongside other languages because translate falls back to it.
        val languagesToUpdate = if (language == "en") listOf("en") else listOf(language, "en")

        for (lang in languagesToUpdate) {
            val file = File(context.filesDir, "kunde_$lang.json")
            val connection = URL("https://files.example/kunde/$lang.json")
                .openConnection() as HttpURLConnection

            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                // The local file's modification time is sent as If-Modified-Since, and any non-200
                // answer, such as 304, leaves the file untouched.
                if (file.exists()) connection.ifModifiedSince = file.lastModified()
                if (connection.responseCode != HttpURLConnection.HTTP_OK) continue

                val content = connection.inputStream.bufferedReader().use { it.readText() }
                // Only store the download if it is valid JSON
                JSONObject(content)
                writeFileAtomically(file, content)
                updated = true
            } catch (_: Exception) {
            } finally {
                connection.disconnect()
            }
        }

        // Resetting both fields makes the next translate call reload the files from disk.
        if (updated) {
            synchronized(this) {
               translationCache = null
               cachedLanguage = ""
            }
        }
    }

    companion object {
        @Volatile
        var airlines: Map<String, List<String>>? = null
        @Volatile
        var airports: Map<String, Airport>? = null

        @Volatile
        var translationCache: Pair<Map<String, String>, Map<String, String>>? = null
        @Volatile
        var cachedLanguage: String = ""

        val sharedInstance = AirportData()
        val instance = AirportData()

        fun loadCustomerOverrides(activity: MainActivity, language: String): Map<String, String> {
            return try {
                val file = File(activity.filesDir, "kunde_$language.json")
                val json = JSONObject(file.readText())
                val overrides = HashMap<String, String>(json.length() * 2)
                for (key in json.keys()) {
                    val value = json.optString(key)
                    // Empty values are dropped, so translate falls through to English or to the
                    // original text for those keys.
                    if (value.isNotEmpty()) overrides[key] = value
                }
                overrides
            } catch (_: Exception) {
                // A missing or unparsable file counts as having no overrides.
                emptyMap()
            }
        }
    }
}
