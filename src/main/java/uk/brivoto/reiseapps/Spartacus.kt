package uk.brivoto.reiseapps

import org.json.JSONObject

/**
 * Spartacus GayGuide — gay-freundliche Info zum Urlaubsziel.
 *
 * Verzeichnis der Länder-/Städte-Seiten von Spartacus GayGuide aus dem Asset
 * spartacus.json. Die App öffnet nur einen Link.
 */
object Spartacus {

    private const val BASE = "https://spartacus.gayguide.travel/goingout/"

    /**
     * Cached for the process lifetime. A failed or missing asset is cached as an empty object, so
     * it is not read again and every lookup returns null.
     */
    private var map: JSONObject? = null

    private fun load(ctx: MainActivity): JSONObject {
        map?.let { return it }
        val json = try {
            ctx.assets.open("spartacus.json").bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            JSONObject()
        }
        map = json
        return json
    }

    /**
     * Liefert den passenden Spartacus-Link für ein Land (und optional eine
     * Stadt). Rückgabe: Paar aus (URL, genau) — genau = true, wenn ein
     * gezielter Stadt-Treffer gefunden wurde, sonst nur die Länderseite.
     * Ist für das Land gar nichts hinterlegt, kommt null zurück.
     */
    fun link(ctx: MainActivity, countryCode: String?, cityName: String?): Pair<String, Boolean>? {
        val map = load(ctx)
        val country = countryCode?.let { map.optJSONObject(it) } ?: return null
        // Each country entry stores its own path segment under the key "_". Without it, the
        // country counts as not listed, even if city entries exist.
        val cc = country.optString("_").takeIf { it.isNotEmpty() } ?: return null
        // City names are keys next to "_". For cc "xx" and cityId "yy", the link is BASE +
        // "xx/yy/"; otherwise it is BASE + "xx/".
        val cityId = cityName?.let { country.optString(it) }?.takeIf { it.isNotEmpty() }
        return if (cityId != null) {
            Pair("$BASE$cc/$cityId/", true)
        } else {
            Pair("$BASE$cc/", false)
        }
    }
}
