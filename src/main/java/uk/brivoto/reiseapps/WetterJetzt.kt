/*
 * Fetches current conditions and a short daily forecast for a coordinate from Open-Meteo, or
 * builds an object with the same field names from MET Norway data when that fails. load returns a
 * fresh cached result if there is one, otherwise tries openMeteo and then met, and stores whatever
 * succeeds. Both sources fetch through get and add a "_quelle" field naming the source. The cache
 * map is shared state, locked by synchronizing on the map itself.
 */
package uk.brivoto.reiseapps

import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Live-Wetter an GPS-Koordinaten: Open-Meteo, mit MET Norway als Ausweichquelle. 30-Min.-Cache. */
object WetterJetzt {
    /**
     * Maps the rounded coordinate key to the fetch time in milliseconds and the result; entries
     * are never removed, only overwritten.
     */
    private val cache = HashMap<String, Pair<Long, JSONObject>>()

    fun cached(lat: Double, lon: Double): JSONObject? = synchronized(cache) {
        // An entry stays fresh for 30 minutes (1,800,000 ms); older entries return null but stay
        // in the map.
        cache[key(lat, lon)]?.let { if (System.currentTimeMillis() - it.first < 30 * 60_000L) it.second else null }
    }

    /**
     * Rounds to two decimals with Locale.ROOT so a dot is always used; 52.5201,13.4049 and
     * 52.5249,13.4 both give "52.52,13.40" and share one entry.
     */
    private fun key(lat: Double, lon: Double) = "%.2f,%.2f".format(Locale.ROOT, lat, lon)

    private fun get(u: String): JSONObject? {
        val c = URL(u).openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 10_000; c.readTimeout = 15_000
            c.setRequestProperty("User-Agent", "LocalAppFinder/1.0 (+https://weather-client.example)")
            // A non-200 status, a network error or malformed JSON returns null instead of
            // throwing.
            if (c.responseCode == 200) JSONObject(c.inputStream.bufferedReader().use { it.readText() }) else null
        } catch (_: Exception) { null } finally { c.disconnect() }
    }

    private fun openMeteo(lat: Double, lon: Double): JSONObject? {
        val u = ("https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f" +
                "&current=temperature_2m,apparent_temperature,weather_code,wind_speed_10m,relative_humidity_2m,is_day" +
                "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max" +
                "&timezone=auto&forecast_days=4").format(Locale.ROOT, lat, lon)
        // A response without a "current" object counts as a failure, so load falls back to MET
        // Norway.
        return get(u)?.takeIf { it.optJSONObject("current") != null }?.put("_quelle", "Open-Meteo.com")
    }

    /** MET-Norway-Symbolcode ("clearsky_day" …) → WMO-Wettercode. */
    private fun metCode(sym: String): Int {
        val base = sym.substringBefore("_")
        return when {
            // The order matters because contains is used: "snowshowers" must be tested before
            // "snow" and "rainshowers" before "rain". Unknown or empty symbols give -1.
            base.contains("thunder") -> 95; base.contains("snowshowers") || base.contains("sleetshowers") -> 85
            base.contains("snow") -> 71; base.contains("sleet") -> 66; base.contains("rainshowers") -> 80
            base.contains("rain") -> 61; base == "fog" -> 45; base == "cloudy" -> 3
            base == "partlycloudy" -> 2; base == "fair" -> 1; base == "clearsky" -> 0
            else -> -1
        }
    }

    private fun met(lat: Double, lon: Double): JSONObject? {
        val j = get("https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=%.4f&lon=%.4f".format(Locale.ROOT, lat, lon)) ?: return null
        val ts = j.optJSONObject("properties")?.optJSONArray("timeseries") ?: return null
        if (ts.length() == 0) return null
        val first = ts.getJSONObject(0); val fd = first.optJSONObject("data") ?: return null
        val det = fd.optJSONObject("instant")?.optJSONObject("details") ?: return null
        // The current code prefers the one-hour summary; if neither summary exists, sym is empty,
        // so the code is -1 and is_day is 1.
        val sym = (fd.optJSONObject("next_1_hours") ?: fd.optJSONObject("next_6_hours"))
            ?.optJSONObject("summary")?.optString("symbol_code").orEmpty()
        val current = JSONObject()
            .put("temperature_2m", det.optDouble("air_temperature"))
            .put("weather_code", metCode(sym))
            .put("is_day", if (sym.endsWith("_night")) 0 else 1)
        // Converts m/s to km/h, so 5 m/s becomes 18.0.
        if (det.has("wind_speed")) current.put("wind_speed_10m", det.optDouble("wind_speed") * 3.6)
        if (det.has("relative_humidity")) current.put("relative_humidity_2m", det.optDouble("relative_humidity"))

        // maxMin maps each day to [max, min] in first-seen order; codes maps each day to a weather
        // code.
        val maxMin = LinkedHashMap<String, DoubleArray>(); val codes = HashMap<String, Int>()
        for (i in 0 until ts.length()) {
            val e = ts.getJSONObject(i)
            // The first ten characters of the timestamp are the day; characters 12–13 are the hour
            // checked below.
            val day = e.optString("time").take(10)
            val t = e.optJSONObject("data")?.optJSONObject("instant")?.optJSONObject("details")
                ?.optDouble("air_temperature") ?: continue
            if (t.isNaN()) continue
            // The -999 and 999 starting values are replaced by the day's first real temperature.
            val mm = maxMin.getOrPut(day) { doubleArrayOf(-999.0, 999.0) }
            if (t > mm[0]) mm[0] = t; if (t < mm[1]) mm[1] = t
            // A day's code comes from its first entry and is then overwritten by the 12:00 entry
            // if there is one, preferring the six-hour summary.
            if (e.optString("time").drop(11).take(2) == "12" || day !in codes) {
                val s = e.optJSONObject("data")?.let { (it.optJSONObject("next_6_hours") ?: it.optJSONObject("next_1_hours")) }
                    ?.optJSONObject("summary")?.optString("symbol_code")
                if (!s.isNullOrBlank()) codes[day] = metCode(s)
            }
            // Stops once a fifth day appears; take(4) below drops that partial day.
            if (maxMin.size > 4) break
        }
        val days = maxMin.keys.take(4)
        val daily = JSONObject()
            .put("time", JSONArray(days))
            .put("weather_code", JSONArray(days.map { codes[it] ?: -1 }))
            .put("temperature_2m_max", JSONArray(days.map { maxMin[it]!![0] }))
            .put("temperature_2m_min", JSONArray(days.map { maxMin[it]!![1] }))
        return JSONObject().put("current", current).put("daily", daily).put("_quelle", "MET Norway")
    }

    fun load(lat: Double, lon: Double): JSONObject? {
        cached(lat, lon)?.let { return it }
        // met is wrapped in try because getJSONObject can throw on unexpected data; if both
        // sources fail, null is returned and nothing is cached.
        val data = openMeteo(lat, lon) ?: try { met(lat, lon) } catch (_: Exception) { null } ?: return null
        synchronized(cache) { cache[key(lat, lon)] = System.currentTimeMillis() to data }
        return data
    }
}
