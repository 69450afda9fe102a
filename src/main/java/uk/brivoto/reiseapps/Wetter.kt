/*
 * Builds a collapsible weather card for a country or city: a header whose tap flips a stored open
 * flag and rebuilds the screen, current conditions with a short daily forecast, a twelve-row table
 * of monthly averages, and a tappable sources line. The climate record comes from the city when it
 * has one, else from the country info, and its coordinates key a cache lookup in WetterJetzt. On a
 * cache miss a background thread loads the JSON and passes it to fill on the UI thread. fill
 * replaces the inner box's contents and relabels the sources line, so it can run after the rest of
 * the card exists.
 */
package uk.brivoto.reiseapps

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Maps a numeric weather code to an icon and a translated label; tag only affects codes 0 and 1,
 * where false gives the night icon. Unknown codes, including the -1 fallback callers use, give a
 * thermometer icon with empty text.
 */
fun wetterCode(code: Int, tag: Boolean = true): Pair<String, String> = when (code) {
    0 -> (if (tag) "☀️" else "🌙") to t("Klar")
    1 -> (if (tag) "🌤️" else "🌙") to t("Überwiegend klar")
    2 -> "⛅" to t("Teilweise bewölkt")
    3 -> "☁️" to t("Bedeckt")
    45, 48 -> "🌫️" to t("Nebel")
    51, 53, 55, 56, 57 -> "🌦️" to t("Nieselregen")
    61, 63, 65, 66, 67 -> "🌧️" to t("Regen")
    71, 73, 75, 77 -> "🌨️" to t("Schnee")
    80, 81, 82 -> "🌦️" to t("Regenschauer")
    85, 86 -> "🌨️" to t("Schneeschauer")
    95, 96, 99 -> "⛈️" to t("Gewitter")
    else -> "🌡️" to ""
}

/**
 * Rounds half up, so 21.5 shows as 22°. NaN, which optDouble returns for a missing key, shows as a
 * question mark.
 */
private fun grad(v: Double): String = if (v.isNaN()) "?" else "${Math.round(v)}°"

/** Eine aufklappbare „Wetter"-Kachel je Land/Ort: oben aktuelles Wetter mit bis zu 4 Tagen Vorschau,
 *  darunter die Monatsdurchschnitte. Ganz unten wird klar getrennt, aus welchen Quellen die
 *  Werte stammen. Liefert nichts, wenn weder zum Ort noch zum Land ein Klima bekannt ist. */
fun MainActivity.wetterCard(c: LinearLayout, co: Country, ci: City?) {
    // Klima des geöffneten Ortes, sonst das des Landes (Hauptstadt).
    val k = ci?.klima ?: co.info?.klima ?: return
    // Shows the city name when the city's own climate is used, otherwise the place name stored in
    // the climate record.
    val srt = if (ci != null && ci.klima != null) ci.name else k.ort
    // Defaults to true, so the card starts open until the user collapses it.
    val offen = prefs.getBoolean("wetterOpen", true)
    val box = card(20f).apply {
        tag = "karte-wetter"
        setPadding(0, dp(6), 0, dp(8))
    }
    // Kopfzeile – komplett klickbar, klappt die Kachel auf oder zu.
    val head = hbox().apply {
        setPadding(dp(16), dp(8), dp(14), dp(6))
        isClickable = true
        // offen is captured when the card is built, so the click only stores the flipped value.
        // show() must rebuild the screen so the next build reads the new state. Without it the
        // arrow and content would stay stale.
        setOnClickListener { prefs.edit().putBoolean("wetterOpen", !offen).apply(); show() }
    }
    head.addView(label(t("🌤️  Wetter"), 15f, p.text, true),
        LinearLayout.LayoutParams(0, -2, 1f))
    head.addView(label(if (offen) "▴" else "▾", 15f, p.accent, true))
    box.addView(head)

    // A collapsed card is only the header, added with the same margins as the full card; returning
    // here also skips any weather loading.
    if (!offen) { c.addView(box, lp(l = 14, r = 14, b = 10)); return }

    // Ort, auf den sich das aktuelle Wetter + die Vorschau bezieht.
    if (srt.isNotBlank()) {
        // The prefix tells whether the figures belong to the opened city or to the capital.
        val ico = if (ci != null && ci.klima != null) "📍 " else "🏛️ ${t("Hauptstadt")}: "
        box.addView(label(ico + srt, 12f, p.sub, true),
            lp(l = 16, t = 2, r = 16, b = 4))
    }

    val inner = vbox()
    box.addView(inner, lp(l = 16, t = 4, r = 16, b = 6))

    // Jahres-Datenquelle(n) jetzt, Wetter-Quelle asynchron nachziehen.
    val jahrQuelle = when (k.q) {
        "station" -> "${t("Messstation")} ${k.st} (NOAA GHCN)"
        "era5" -> "ERA5 (Open-Meteo.com, CC BY 4.0)"
        else -> "NASA POWER"
    }
    val quelleLab = label("", 11f, p.sub)
    // Lists the current-weather source first, if known, then the yearly source. The link goes to
    // MET Norway for that source, to Open-Meteo for any other named source, and otherwise to the
    // site of the yearly source.
    fun setQuelle(s1: String?) {
        with(quelleLab) {
            text = t("Quellen:") + " " + listOfNotNull(s1?.let { "$it (CC BY 4.0)" }, jahrQuelle).joinToString(", ")
            val url = when {
                s1 == "MET Norway" -> "https://www.met.no/en"
                s1 != null -> "https://open-meteo.com/"
                k.q == "station" -> "https://www.ncei.noaa.gov/products/land-based-station/global-historical-climatology-network-daily"
                else -> "https://power.larc.nasa.gov/"
            }
            isClickable = true
            // Failures from startActivity are swallowed, for example when no app can open the
            // link.
            setOnClickListener { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {} }
        }
    }
    // Until weather data arrives, only the yearly source is listed.
    setQuelle(null)
    fun fill(json: JSONObject?) {
        inner.removeAllViews()
        // A missing or blank _quelle becomes null, so no current source is named.
        val s1 = json?.optString("_quelle")?.ifBlank { null }
        setQuelle(s1)
        // With no JSON or no current object, a message replaces the content and the forecast is
        // skipped.
        val cur = json?.optJSONObject("current") ?: run {
            inner.addView(label(t("Aktuelles Wetter gerade nicht abrufbar."), 13f, p.sub)); return
        }
        // A missing is_day counts as daytime; a missing code becomes -1 and falls back.
        val (icon, txt) = wetterCode(cur.optInt("weather_code", -1), cur.optInt("is_day", 1) == 1)
        val row = hbox()
        row.addView(label(icon, 30f, p.text), lp(w = -2, r = 12))
        val col = vbox()
        col.addView(label("${grad(cur.optDouble("temperature_2m"))}C  $txt", 18f, p.text, true))
        // Each value is added only when present. If none is present, the label is empty.
        val meta = buildList {
            if (!cur.optDouble("apparent_temperature").isNaN()) add("${t("gefühlt")} ${grad(cur.optDouble("apparent_temperature"))}C")
            if (!cur.optDouble("wind_speed_10m").isNaN()) add("💨 ${Math.round(cur.optDouble("wind_speed_10m"))} km/h")
            if (!cur.optDouble("relative_humidity_2m").isNaN()) add("💧 ${Math.round(cur.optDouble("relative_humidity_2m"))} %")
        }.joinToString("  ·  ")
        col.addView(label(meta, 12f, p.sub))
        row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        inner.addView(row)
        // json cannot be null here, because cur was read from it.
        val daily = json.optJSONObject("daily"); val tt = daily?.optJSONArray("time")
        // Needs at least two days; at most four columns are shown.
        if (daily != null && tt != null && tt.length() > 1) {
            val fc = hbox(); fc.setPadding(0, dp(8), 0, 0)
            // ISO dates are parsed with Locale.ROOT so parsing does not depend on the user's
            // locale, while weekday names use the app locale.
            val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
            val dayFmt = SimpleDateFormat("EEE", I18n.locale())
            for (i in 0 until minOf(4, tt.length())) {
                val cc = vbox().apply { gravity = Gravity.CENTER_HORIZONTAL }
                // The first column reads Heute; an unparseable date leaves the header blank.
                val tag = if (i == 0) t("Heute") else try {
                    dayFmt.format(isoFmt.parse(tt.optString(i))!!)
                } catch (e: Exception) { "" }
                cc.addView(label(tag, 11f, p.sub, true).apply { gravity = Gravity.CENTER })
                cc.addView(label(wetterCode(daily.optJSONArray("weather_code")?.optInt(i, -1) ?: -1).first,
                    20f, p.text).apply { gravity = Gravity.CENTER })
                val hi = daily.optJSONArray("temperature_2m_max")?.optDouble(i) ?: Double.NaN
                val lo = daily.optJSONArray("temperature_2m_min")?.optDouble(i) ?: Double.NaN
                cc.addView(label("${grad(hi)} / ${grad(lo)}", 12f, p.text).apply { gravity = Gravity.CENTER })
                // -1 marks a missing probability, so no rain line is added.
                val pr = daily.optJSONArray("precipitation_probability_max")?.optInt(i, -1) ?: -1
                if (pr >= 0) cc.addView(label("☔ $pr %", 11f, p.sub).apply { gravity = Gravity.CENTER })
                fc.addView(cc, LinearLayout.LayoutParams(0, -2, 1f))
            }
            inner.addView(fc)
        }
    }
    // On a cache hit the content is filled at once, with no loading text.
    val cached = WetterJetzt.cached(k.lat, k.lon)
    if (cached != null) {
        fill(cached)
    } else {
        inner.addView(label(t("Aktuelles Wetter wird geladen …"), 13f, p.sub))
        Thread {
            // A load error becomes null, which makes fill show the not-available message.
            val j = try { WetterJetzt.load(k.lat, k.lon) } catch (e: Exception) { null }
            runOnUiThread { try { fill(j) } catch (e: Exception) {} }
        }.apply { isDaemon = true }.start()
    }

    // Jahresblock.
    box.addView(label(t("Durchschnitt je Monat"), 13f, p.sub, true),
        lp(l = 16, t = 10, r = 16, b = 4))
    // Locale-specific short month names; getOrElse falls back to the month number.
    val months = DateFormatSymbols(I18n.locale()).shortMonths
    // Laufender Monat hervorgehoben (per Systemkalender ermittelt).
    val heuteMon = Calendar.getInstance().get(Calendar.MONTH) // 0-11
    // Gleiche Spaltenaufteilung für Kopf und Zeilen (Monat breit 1.2, Rest je 1.0).
    fun MainActivity.zeile(vals: List<String>, head: Boolean, isHeute: Boolean, col: Int = p.text) {
        val row = hbox()
        row.setPadding(dp(16), dp(3), dp(16), dp(3))
        if (isHeute) row.background = round(p.accentSoft, 8f)
        vals.forEachIndexed { i, v ->
            val cc = label(v, 13f, if (i == 0) p.text else col, head || isHeute).apply {
                gravity = if (i == 0) Gravity.START else Gravity.END
            }
            row.addView(cc, LinearLayout.LayoutParams(0, -2, if (i == 0) 1.2f else 1f))
        }
        box.addView(row, lp(l = 8, r = 8))
    }
    // The header row uses the subdued color for its value columns.
    zeile(listOf("", "☀️ ${t("max.")}", "🌙 ${t("min.")}", "🌧️ mm", "☔ ${t("Tage")}"), true, false, p.sub)
    for (i in 0 until 12) {
        // Drops trailing dots some locales put on abbreviations, so "Jan." becomes "Jan".
        val name = months.getOrElse(i) { "${i + 1}" }.trimEnd('.')
        // hi, lo, mm and rt are read at indices 0 to 11, so each needs at least twelve entries.
        zeile(listOf(name,
            grad(k.hi[i]), grad(k.lo[i]),
            k.mm[i].toString(), k.rt[i].toString()), false, i == heuteMon)
    }
    box.addView(label(t("Durchschnitt 2011 bis 2025: Tageshöchst- und Tiefstwert in °C, Niederschlag im Monat und Tage mit Regen (ab 1 mm)."),
        11f, p.sub), lp(l = 16, t = 8, r = 16))
    // Quellen ganz unten, klar getrennt.
    box.addView(quelleLab, lp(l = 16, t = 4, r = 16))

    // Added last; a later asynchronous fill changes inner in place inside this card.
    c.addView(box, lp(l = 14, r = 14, b = 10))
}
