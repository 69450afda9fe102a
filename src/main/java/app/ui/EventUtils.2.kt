/*
 * Helpers for a travel-planning activity: they look up live aircraft positions and multi-stop
 * routes over HTTP, parse plan items from JSON, pick a region filter for an account,
 * reverse-geocode a location and set up full-screen dialogs. The two fetchers block, so they must
 * run off the main thread. startSearch hands the lookup to Workers.executor and keeps the last
 * searched number in a shared Ref. reverseGeocode always posts its result back to the UI thread.
 */
package app.ui

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

@JvmField
@Volatile
var cachedFlag: Boolean? = null

@JvmField
@Volatile
var cachedNumber: Long? = null

@JvmField
@Volatile
var storedNumber: Long = 0L

/**
 * Tries each callsign in order and returns the first aircraft that has both latitude and
 * longitude, or null if no candidate yields one. A non-200 status throws an IOException out of the
 * whole loop, so later candidates are not tried.
 */
fun fetchFlightByCallsign(candidates: List<String>): FlightPosition? {
    for (callsign in candidates) {
        val conn = (URL("https://api.adsb.lol/v2/callsign/$callsign").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15_000
            setRequestProperty("User-Agent", "TravelClient/2.0 (Android; +https://service-host.example)")
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            // If the "ac" array is missing, the loop moves on to the next candidate, and the
            // finally block still disconnects.
            val arr = JSONObject(conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }).optJSONArray("ac") ?: continue
            for (i in 0 until arr.length()) {
                val ac = arr.getJSONObject(i)
                if (!ac.has("lat") || !ac.has("lon")) continue
                val altRaw = ac.opt("alt_baro")
                // A missing or blank flight field falls back to the queried callsign.
                val flight = ac.optString("flight").trim().ifEmpty { callsign }
                val lat = ac.getDouble("lat")
                val lon = ac.getDouble("lon")
                // alt_baro is either a number in feet or the string "ground". For "ground",
                // altitudeFt is null and onGround is true. For 35000, altitudeFt is 35000 and
                // onGround is false.
                val altitudeFt = (altRaw as? Number)?.toInt()
                val onGround = altRaw == "ground"
                // has() is checked first so that a missing speed or track stays null instead of
                // becoming optDouble's NaN.
                val speedKt = if (ac.has("gs")) ac.optDouble("gs") else null
                val heading = if (ac.has("track")) ac.optDouble("track") else null
                val registration = ac.optString("r")
                val aircraftType = ac.optString("t")
                ac.optDouble("seen", 0.0)
                return FlightPosition(
                    flightNumber = flight,
                    lat = lat,
                    lon = lon,
                    altitudeFt = altitudeFt,
                    onGround = onGround,
                    speedKt = speedKt,
                    heading = heading,
                    registration = registration,
                    aircraftType = aircraftType,
                )
            }
        } finally {
            conn.disconnect()
        }
    }
    return null
}

/**
 * Liefert den Basis-Code des Zugangs (z.B. "DE"), wenn nach Land differenziert
 * werden soll, sonst null. Wir differenzieren nur bei einem Zugang, der Regionen
 * listet, einen Basis-Code besitzt und in einem anderen, gelisteten Land als dem
 * Basis-Code benutzt wird.
 */
fun HostActivity.resolveRegionFilter(account: AppEntry): String? {
    // Example: with base "DE" and regions ["AT","CH"], a SIM country of "at" becomes "AT", which
    // is listed, so "DE" is returned. A SIM country of "de" returns null.
    val multiRegion = account.regions.isNotEmpty()
    val base = account.baseRegion
    if (!multiRegion || base.isBlank() || account.fixedRegion != null || account.regionPinned || account.details == null) return null
    if (Tuning.getStoreName(this) != "play" && Tuning.getStoreName(this) != "aurora") return null
    // SIM zuerst: fehlt sie, greift Locale.getDefault().getCountry().
    val manager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // Any exception while reading the SIM country is treated like having no SIM.
    val simIso = try {
        manager?.simCountryIso
    } catch (_: Exception) {
        null
    }
    // Only a two-letter SIM code is used. Anything else, including an empty string, falls back to
    // the default locale's country, and the result is upper-cased with Locale.ROOT.
    val country =
        (simIso?.takeIf { it.length == 2 } ?: Locale.getDefault().country)
            .uppercase(Locale.ROOT)
    if (country == base) return null                                               // Basis-Land → keine Differenzierung
    // A single "*" entry accepts every country other than the base.
    return if (account.regions == listOf("*") || country in account.regions) base else null
}

/**
 * h holds the last searched number. force bypasses the unchanged-text check and is the only case
 * in which the not-recognised message is shown.
 */
fun startSearch(
    numberEdit: EditText,
    row: LinkedHashMap<String, Any?>,
    status: TextView,
    h: Ref.ObjectRef<String?>,
    activity: HostActivity,
    force: Boolean,
) {
    val flightNumber = numberEdit.text.toString().trim()
    val callsign = (row["cs"] as EditText?)?.text?.toString()?.trim().orEmpty()
    // The search goes ahead if either the flight number normalises or a callsign was entered.
    if (Tuning.normalizeFlightNumber(flightNumber) == null && callsign.isBlank()) {
        if (force) { status.setText(translate(
            "Flugnummer nicht erkannt"
        )); status.visibility = View.VISIBLE }
        return
    }
    if (!force && flightNumber == h.element) return   // nur bei geändertem Inhalt erneut suchen
    // The number is stored before the lookup starts, so an identical retry is skipped even if the
    // earlier search failed.
    h.element = flightNumber
    status.setText(translate(
        "Suche …"
    )); status.visibility = View.VISIBLE
    Workers.executor.execute { resolveFlight(activity, flightNumber, callsign, status, row) }
}

fun HostActivity.googleAccountMessage(canonical: String): String {
    return translate(
        "🌐 Google-Konto aus {0} nötig", CaseLocale.countryName(canonical, canonical)
    )
}

fun HostActivity.formatFileSize(bytes: Long): String {
    // Sizes of at least 1 MiB show one decimal in the formatting locale, so 1_572_864 gives "1.5
    // MB" with a point decimal. Smaller sizes use integer division, so 1_500 gives "1 KB" and
    // anything below 1024 gives "0 KB".
    return if (bytes >= 1_048_576) {
        "%.1f MB".format(CaseLocale.formatLocale, bytes / 1_048_576.0)
    } else {
        "${bytes / 1024} KB"
    }
}

fun HostActivity.requestCoarseLocation() {
    val perm = Manifest.permission.ACCESS_COARSE_LOCATION
    // If permission is already granted, requestLocation runs at once. Otherwise the outcome
    // arrives through the activity's permission-result callback with request code 1.
    if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
        requestLocation(false)
    } else {
        requestPermissions(arrayOf(perm), 1)
    }
}

fun parseTripItem(o: JSONObject): PlanItem? {
    val rawKind = o.optString("kind")
    // An unknown kind is stored as "other" instead of rejecting the item.
    val kind = if (rawKind in PlanItem.KINDS) rawKind else "other"
    // Every text field is capped at 500 characters and the callsign at 10. A blank id is replaced
    // by one from IdFactory.
    val item = PlanItem(
        id = o.optString("id").ifBlank { IdFactory.newId() },
        kind = kind,
        title = Tuning.optText(o, "title").take(500),
        num = Tuning.optText(o, "num").take(500),
        from = Tuning.optText(o, "from").take(500),
        to = Tuning.optText(o, "to").take(500),
        start = Tuning.optText(o, "start").take(500),
        end = Tuning.optText(o, "end").take(500),
        seat = Tuning.optText(o, "seat").take(500),
        info = Tuning.optText(o, "info").take(500),
        ref = Tuning.optText(o, "ref").take(500),
        note = Tuning.optText(o, "note").take(500),
        rem = Tuning.optText(o, "rem").take(500),
        cs = Tuning.optText(o, "cs").take(500).take(10),
    )
    // Einträge ohne Titel, Nummer, Orte und Start verwerfen.
    if (item.title.isBlank() && item.num.isBlank() && item.from.isBlank() &&
        item.to.isBlank() && item.start.isBlank()) return null
    return item
}

fun HostActivity.reverseGeocode(
    loc: Location,
    locale: Locale,
    callback: (Address?) -> Unit,
) {
    // The locale controls the language of the address text. The callback receives the first
    // address or null, always on the UI thread.
    val geocoder = Geocoder(this, locale)
    val deliver: (List<Address>?) -> Unit = { results ->
        runOnUiThread { callback(results?.firstOrNull()) }
    }
    // From API 33 on, the asynchronous listener is used through GeocoderApi33.
    if (Build.VERSION.SDK_INT >= 33) {
        GeocoderApi33.getFromLocation(geocoder, loc.latitude, loc.longitude,
            object : Geocoder.GeocodeListener {
                override fun onGeocode(results: MutableList<Address>) { deliver(results) }
                override fun onError(errorMessage: String?) { deliver(null) }
            })
    } else {
        // Unter API 33 gibt es nur den synchronen Weg, daher im Hintergrund.
        Workers.executor.execute {
            @Suppress("DEPRECATION")
            val addresses = try {
                // An IOException delivers null, the same as finding no result.
                geocoder.getFromLocation(loc.latitude, loc.longitude, 1)
            } catch (_: IOException) {
                null
            }
            deliver(addresses)
        }
    }
}

/**
 * If the dialog has no window, only the content view is set.
 */
fun setupFullscreenDialog(dialog: Dialog, root: LinearLayout, bgColor: Int) {
    // Vollbild-Dialog: Die Hintergrundfarbe stellt der Window-Hintergrund.
    dialog.setContentView(root)
    dialog.window?.apply {
        setBackgroundDrawable(ColorDrawable(bgColor))
        setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        setDecorFitsSystemWindows(false)
        // Die Insets behandelt das Layout selbst.
        root.setOnApplyWindowInsetsListener(
            InsetsHandler(1)
        )
    }
}

/**
 * Sends all flight numbers in one query, comma-joined and URL-encoded. A missing "strecke" object
 * or "halte" array gives null, and a non-200 status throws an IOException.
 */
fun fetchRoute(ctx: Context, flightNumbers: List<String>): Route? {
    val url = "https://service-host.example/api/konto/strecke?cs=" +
        URLEncoder.encode(flightNumbers.joinToString(","), "UTF-8")
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000; readTimeout = 20_000
        setRequestProperty("Accept", "application/json")
    }
    try {
        if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
        val body = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        val obj = JSONObject(body).optJSONObject("strecke") ?: return null
        val halte = obj.optJSONArray("halte") ?: return null
        // Entries that are not objects are dropped. Each stop label prefers the IATA airport
        // label, then "place (ICAO)", then the bare ICAO code. For example, ort "Berlin" with icao
        // "EDDB" and no IATA gives "Berlin (EDDB)".
        val stops = (0 until halte.length()).map { halte.optJSONObject(it) }.filterNotNull().map { h ->
            val iata = h.optString("iata"); val icao = h.optString("icao"); val ort = h.optString("ort")
            when {
                iata.isNotBlank() -> TextFormatter.airportLabel(ctx, iata)
                ort.isNotBlank() -> "$ort ($icao)"
                else -> icao
            }
        }
        // A route with a single stop returns null.
        return if (stops.size >= 2) Route(obj.optString("linieName"), stops) else null
    } finally {
        conn.disconnect()
    }
}

/**
 * Masks the value to the low 24 bits, which drops alpha. For example, 0xFF336699 becomes "#336699"
 * and -1 becomes "#FFFFFF".
 */
fun Int.toHexColor(): String = String.format("#%06X", 0xFFFFFF and this)
