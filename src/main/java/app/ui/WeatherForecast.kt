/*
 * Fetches current conditions and a four-day daily forecast for a coordinate, trying Open-Meteo
 * first and falling back to MET Norway, whose series is reshaped into the same current/daily
 * layout. getForecast checks forecastCache through getCachedForecast, then fetches and stores any
 * non-null result under a key rounded to two decimals. fetchJson is the shared HTTP helper that
 * turns any failure or non-200 reply into null. symbolToWeatherCode maps MET Norway symbol names
 * onto WMO-style numbers.
 */
package app.ui

import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holt aktuelle Wetter- und 4-Tage-Vorhersage über Open-Meteo.
 * Gibt null zurück wenn der Server nicht erreichbar ist.
 */
object WeatherForecast {

    // Cache: "lat,lon" → Vorhersage-JSON (gültig für 30 Minuten)
    val forecastCache = HashMap<String, Pair<Long, JSONObject>>()

    /**
     * Entries older than 30 minutes (1,800,000 ms) yield null but stay in the map until
     * overwritten; the key rounds to two decimals, so 52.5201,13.4049 and 52.5249,13.4012 share
     * "52.52,13.40".
     */
    fun getCachedForecast(lat: Double, lon: Double): JSONObject? {
        synchronized(forecastCache) {
            val key = "%.2f,%.2f".format(Locale.ROOT, lat, lon)
            val entry = forecastCache[key] ?: return null
            return if (System.currentTimeMillis() - entry.first < 30 * 60 * 1000L) entry.second else null
        }
    }

    /**
     * Any exception, including connect or read timeouts, gives null, and the connection is
     * disconnected on every path.
     */
    fun fetchJson(urlString: String): JSONObject? {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 10_000
            connection.readTimeout    = 15_000
            connection.setRequestProperty("User-Agent", "WeatherClient/1.0 (+https://weather-client.example)")
            if (connection.responseCode == 200)
                // A body that is not valid JSON throws here and becomes null through the catch.
                JSONObject(connection.inputStream.bufferedReader().use { reader -> reader.readText() })
            else null
        } catch (_: Exception) { null } finally { connection.disconnect() }
    }

    /**
     * Liefert {current: {...}, daily: {time[], weather_code[], temperature_2m_max[], temperature_2m_min[]}, _quelle: String}
     * oder null bei Fehler.
     */
    fun getForecast(lat: Double, lon: Double): JSONObject? {
        getCachedForecast(lat, lon)?.let { return it }
        @Suppress("LocalVariableName")
        val _Cache_Schl = "%.2f,%.2f".format(Locale.ROOT, lat, lon)

        // Open-Meteo — primäre Quelle
        val omJson = fetchJson(
            "https://api.open-meteo.com/v1/forecast" +
                    "?latitude=%.4f&longitude=%.4f".format(Locale.ROOT, lat, lon) +
                    "&current=temperature_2m,apparent_temperature,weather_code,wind_speed_10m,relative_humidity_2m,is_day" +
                    "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max" +
                    "&timezone=auto&forecast_days=4"
        )
        // put returns the same object, so result is the fetched response itself tagged with its
        // source; a reply without a current block counts as failure.
        var result: JSONObject? = if (omJson != null && omJson.optJSONObject("current") != null)
            omJson.put("_quelle", "Open-Meteo.com") else null

        // MET Norway — Fallback wenn OpenMeteo null liefert
        if (result == null) {
            // If MET Norway also fails or throws, nothing is cached and null is returned, so the
            // next call retries both services.
            result = try { fetchMetNorwayForecast(lat, lon) } catch (_: Exception) { null } ?: return null
        }

        // Im Cache speichern
        synchronized(forecastCache) { forecastCache[_Cache_Schl] = Pair(System.currentTimeMillis(), result) }
        return result
    }

    /** Fallback: MET Norway Locationforecast 2.0 als current-/daily-Objekt normalisiert */
    fun fetchMetNorwayForecast(lat: Double, lon: Double): JSONObject? {
        val json = fetchJson(
            "https://api.met.no/weatherapi/locationforecast/2.0/compact" +
                    "?lat=%.4f&lon=%.4f".format(Locale.ROOT, lat, lon)
        ) ?: return null

        val props      = json.optJSONObject("properties") ?: return null
        val timeseries = props.optJSONArray("timeseries") ?: return null
        if (timeseries.length() == 0) return null

        // Aktueller Wert aus dem ersten Zeitschritt
        val first    = timeseries.getJSONObject(0)
        // Without instant details in the first step there is no current temperature, so the whole
        // fallback gives up.
        val firstDet = first.optJSONObject("data")
            ?.optJSONObject("instant")
            ?.optJSONObject("details") ?: return null
        // The symbol comes from the next-hour summary, else the next six hours; if neither exists
        // it is an empty string, which maps to -1 and counts as day.
        val first1h  = first.optJSONObject("data")?.optJSONObject("next_1_hours")
            ?: first.optJSONObject("data")?.optJSONObject("next_6_hours")
        val symbol   = first1h?.optJSONObject("summary")?.optString("symbol_code") ?: ""

        val current = JSONObject()
            .put("temperature_2m", firstDet.optDouble("air_temperature"))
            .put("weather_code",   symbolToWeatherCode(symbol))
            .put("is_day",         if (symbol.endsWith("_night")) 0 else 1)
        if (firstDet.has("wind_speed"))
            // For example 5 m/s becomes 18 km/h.
            current.put("wind_speed_10m", firstDet.optDouble("wind_speed") * 3.6)  // m/s → km/h
        if (firstDet.has("relative_humidity"))
            current.put("relative_humidity_2m", firstDet.optDouble("relative_humidity"))

        // Tagesmax/-min aggregieren
        val tempMap = LinkedHashMap<String, DoubleArray>()  // "yyyy-MM-dd" → [max, min]
        val codeMap = HashMap<String, Int>()                // "yyyy-MM-dd" → weather_code

        for (i in 0 until timeseries.length()) {
            val entry = timeseries.getJSONObject(i)
            val time  = entry.optString("time")
            // The first ten characters of the ISO timestamp form the day key.
            val date  = time.take(10)
            val instDet = entry.optJSONObject("data")
                ?.optJSONObject("instant")
                ?.optJSONObject("details") ?: continue
            val temp = instDet.optDouble("air_temperature").takeUnless { it.isNaN() } ?: continue
            // Seeds -999 and 999 so the first sample overwrites both max and min; LinkedHashMap
            // keeps days in series order.
            val slot = tempMap.getOrPut(date) { doubleArrayOf(-999.0, 999.0) }
            slot[0] = maxOf(slot[0], temp)
            slot[1] = minOf(slot[1], temp)

            // Characters 11-12 of the timestamp are the hour; a day's code comes from its first
            // sample with a symbol and is replaced by the 12 o'clock sample when present. Unlike
            // current, the six-hour summary is preferred here.
            if ((time.substring(minOf(11, time.length)).take(2) == "12") || !codeMap.containsKey(date)) {
                val sym = (entry.optJSONObject("data")?.optJSONObject("next_6_hours")
                    ?: entry.optJSONObject("data")?.optJSONObject("next_1_hours"))
                    ?.optJSONObject("summary")?.optString("symbol_code")
                if (sym != null && sym.isNotBlank()) codeMap[date] = symbolToWeatherCode(sym)
            }
            // Stops once a fifth day appears; that partial day is then dropped by take(4).
            if (tempMap.size > 4) break
        }

        val dates = tempMap.keys.toList().take(4)
        // Days without any symbol get -1; the !! lookups cannot fail because dates are tempMap
        // keys.
        val daily = JSONObject()
            .put("time",                JSONArray(dates))
            .put("weather_code",        JSONArray(dates.map { codeMap[it] ?: -1 }))
            .put("temperature_2m_max",  JSONArray(dates.map { tempMap[it]!![0] }))
            .put("temperature_2m_min",  JSONArray(dates.map { tempMap[it]!![1] }))

        return JSONObject()
            .put("current", current)
            .put("daily",   daily)
            .put("_quelle", "MET Norway")
    }
    /** MET Norway symbol_code (ohne Tageszeit-Suffix) → WMO-ähnliche Zahl */
    fun symbolToWeatherCode(s: String): Int = s.substringBefore("_").let { base ->
        when {
            // Order matters: thunder wins over everything and shower checks precede plain snow,
            // sleet and rain, so "heavysnowshowers_night" gives base "heavysnowshowers" and 85,
            // not 71.
            base.contains("thunder")        -> 95
            base.contains("snowshowers") || base.contains("sleetshowers")
                                            -> 85
            base.contains("snow")           -> 71
            base.contains("sleet")          -> 66
            base.contains("rainshowers")    -> 80
            base.contains("rain")           -> 61
            // The remaining cases need exact matches; any other name gives -1.
            base == "fog"                   -> 45
            base == "cloudy"                -> 3
            base == "partlycloudy"          -> 2
            base == "fair"                  -> 1
            base == "clearsky"              -> 0
            else                            -> -1
        }
    }

}
