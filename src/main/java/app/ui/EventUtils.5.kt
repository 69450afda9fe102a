/*
 * Helpers for a trip screen: they turn country, region and catalog data into one JSON string for a
 * web page, merge a freshly parsed trip into an existing one, save event filters, start a lodging
 * search and fill flight status views. Callers share state with these functions through Ref
 * holders. A loaded flag and a pending script string let position updates reach a WebView whether
 * or not its page is ready. A busy flag stops a second lodging search from starting while one is
 * running. Most user-facing text passes through translate before it is shown.
 */
package app.ui

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

object EventHelpers {

    /**
     * Volatile, so a value written on one thread is seen by reads on other threads without further
     * locking.
     */
    @Volatile
    var cachedFlag: Boolean? = null

    /** Flightradar24: Button oder, je nach Status, eine freundliche Zeile. */
    fun addFlightRadarSection(ctx: Context, box: LinearLayout, pos: JSONObject?, host: HostActivity) {
        // Cleared first, so repeated calls never stack views and the box stays empty on every
        // early return below.
        box.removeAllViews()
        // No data, a false "an" or a false "angemeldet" leaves the section empty; only then is the
        // status in "s" looked at.
        if (pos == null || !pos.optBoolean("an")) return
        if (!pos.optBoolean("angemeldet")) return
        // "frei" and "abgelehnt" show nothing, "offen" shows a faded info line, and any other
        // value, including a missing one, shows the request button.
        when (pos.optString("s")) {
            "frei" -> { /* nichts zeigen */ }
            "abgelehnt" -> { /* stiller Verzicht, nichts zeigen */ }
            "offen" -> box.addView(TripLayouts.tv(host, translate("Flightradar24 ist für dein Konto angefragt. Sobald der Betreiber freigibt, zeigt diese Karte die Daten von Flightradar24."), 12f, host.colors().faded, false))
            else -> box.addView(host.buildButton(translate("✨ Genauere Daten von Flightradar24 anfragen"),
                false, FlightRadarRequestListener(ctx, box, pos, host)),
                TripLayouts.lpTop(host, -2))
        }
    }

    /** Land, Stadt, Übersetzungen und Farben als ein JSON-String. */
    fun buildCountryJson(host: HostActivity, c: Country, state: Region?): String {
        val lang = Messages.locale
        val land = JSONObject().put("code", c.code).put("name", c.name)
            .put("flag", c.flag).put("apps", toJsonArray(c.apps))
            .put("cities", JSONArray(c.cities.map { city -> JSONObject().put("name", city.name) }))
        // The "info" key is written only when the country has info; otherwise the "land" object
        // simply lacks it.
        c.info?.let { info ->
            land.put("info", JSONObject()
                .put("emergency", JSONArray(info.emergency))
                .put("plugs", JSONArray(info.plugs))
                .put("voltage", JSONArray(info.voltage))
                .put("hz", JSONArray(info.hz))
                .put("currency", JSONArray(info.currency.map { cu -> JSONObject().put("code", cu.first).put("name", cu.second) }))
                .put("drive", info.drive)
                .put("calling", JSONArray(info.calling))
                .put("tip", info.tip)
                .put("tip_src", info.tipSrc)
                .put("holidays", JSONArray(info.holidays.map { hd ->
                    JSONObject().put("d", hd.date).put("n", hd.name).put("e", hd.extra).put("r", if (hd.regional) 1 else 0)
                }))
                .put("eu", info.euStatus?.let { eu ->
                    JSONObject().put("eu", eu.eu).put("schengen", eu.schengen)
                        .put("schengen_full", eu.schengenFull).put("euro", eu.euro)
                        .put("euro_cash", eu.euroCash).put("eea", eu.eea)
                        .put("eu_left", eu.euLeft).put("notes", JSONArray(eu.notes))
                } ?: JSONObject.NULL)
                .put("kunde", sourcesToJson(info.kunde))
                .put("klima", climateToJson(info.klima)))
        }
        // Null when no region is given; it then becomes JSONObject.NULL under "stadt", and "name"
        // falls back to the country name.
        val stadt = state?.let { s ->
            JSONObject().put("name", s.name).put("apps", toJsonArray(s.apps))
                .put("kunde", sourcesToJson(s.kunde))
                .put("eu", JSONArray(s.eu))
                .put("klima", climateToJson(s.klima))
        }
        // A missing or unreadable translation asset yields "{}", so the "i18n" key still holds an
        // object.
        val i18n = try {
            host.assets.open("loci/i18n/$lang.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) { "{}" }
        // Quellen-Texte von Stadt und Land, übersetzt.
        val keinName = JSONObject()
        ((state?.kunde ?: emptyList()) + (c.info?.kunde ?: emptyList())).forEach { t ->
            keinName.put(t.text, AirportNames.localize(host, t.text))
        }
        // Der Tipp des Landes mit seiner Übersetzung.
        val ortsnamen = JSONObject()
        // Only a non-blank tip is added, keyed by its raw text.
        c.info?.tip?.takeIf { it.isNotBlank() }?.let { raw ->
            ortsnamen.put(raw, Messages.countryName(raw))
        }
        // Kategorie-IDs mit übersetzten Namen.
        val kategorien = JSONObject()
        // Maps every catalog category id to its translated label; a later duplicate id overwrites
        // the earlier one.
        host.catalog().categories.forEach { k -> kategorien.put(k.id, Messages.categoryLabel(k.id, k.name)) }
        // Daten aller anderen Länder und ihre Fakten.
        val fremd = JSONArray()
        val empfehlungen = mutableListOf<JSONObject>()
        // Every other country with info contributes its emergency, currency, plug and calling data
        // to "alle"; countries without info are skipped entirely.
        for (andere in host.catalog().countries) {
            val info = andere.info ?: continue
            // The current country and the "WW" entry are left out.
            if (andere.code == c.code || andere.code == "WW") continue
            fremd.put(JSONObject()
                .put("emergency", JSONArray(info.emergency))
                .put("currency", JSONArray(info.currency.map { cu -> JSONObject().put("code", cu.first).put("name", cu.second) }))
                .put("plugs", JSONArray(info.plugs))
                .put("calling", JSONArray(info.calling)))
            // Only tips of type "fakt" become candidates, each remembering its country name.
            for (t in info.kunde) if (t.type == "fakt") {
                empfehlungen += JSONObject().put("de", t.text).put("land", andere.name)
            }
        }
        // Würfeln, nicht nach Land gruppieren.
        empfehlungen.shuffle()
        // After shuffling, at most 40 facts are kept, so each call can show a different random
        // sample; with 25 candidates all 25 remain.
        val fremdEmpf = JSONArray(empfehlungen.take(40).map { o ->
            val t = o.getString("de")
            JSONObject().put("text", AirportNames.localize(host, t)).put("land", o.getString("land"))
        })
        val col = host.colors()
        // Theme colors go out as hex strings so the page can match the app's current palette.
        val farben = JSONObject().put("bg", toHexColor(col.bg)).put("karte", toHexColor(col.card))
            .put("text", toHexColor(col.text)).put("blass", toHexColor(col.faded))
            .put("rand", toHexColor(col.border)).put("primaer", toHexColor(col.primary))
            .put("primaer-text", toHexColor(col.primaryText))
        return JSONObject().put("lang", lang).put("dunkel", host.darkMode)
            .put("farben", farben).put("i18n", JSONObject(i18n))
            .put("land", land).put("stadt", stadt ?: JSONObject.NULL)
            .put("name", state?.name ?: c.name).put("landName", c.name)
            .put("kunde", keinName).put("daten", ortsnamen)
            .put("kats", kategorien)
            .put("alle", fremd).put("fremd", fremdEmpf).toString()
    }

    /** Zahl aus [json] oder null, wenn der Schlüssel fehlt oder null ist. */
    fun optDoubleOrNull(json: JSONObject, key: String): Double? =
        if (json.has(key) && !json.isNull(key)) json.optDouble(key) else null

    // Store-Link je nach Plattform; der Build ist fest auf "play".
    fun resolvePlayUrl(app: AppEntry): String? {
        // A direct url is used as is; without one the fallback is taken and, when a bundle exists
        // and the entry is not webOnly, replaced by the store url, even if that turns out null.
        var url = app.url
        if (url != null) {
            if ("play" == "ios") url = null
        } else {
            val ios = "play" == "ios"
            url = app.fallback
            if (ios) {
                val store = TripLayouts.storeUrl("play", app)
                if (store != null) url = store
            } else if (app.bundle != null && !app.webOnly) {
                url = TripLayouts.storeUrl("play", app)
            }
        }
        return url
    }

    /** Klimadaten als JSON, ohne Daten JSONObject.NULL. */
    fun climateToJson(k: WeatherData?): Any =
        if (k == null) JSONObject.NULL
        else JSONObject().put("hi", JSONArray(k.hi)).put("lo", JSONArray(k.lo))
            .put("mm", JSONArray(k.mm)).put("rt", JSONArray(k.rt))
            .put("ort", k.ort).put("q", k.q)
            .put("st", k.st)

    /** Ganzzahl aus [json] oder null, wenn es fehlt, der Schlüssel fehlt oder null ist. */
    fun optLongOrNull(json: JSONObject?, key: String): Long? =
        if (json != null && json.has(key) && !json.isNull(key)) json.optLong(key) else null

    /** Übernimmt die Daten aus [json] in [target]; Notizen bleiben, Referenzen auf Wunsch auch. */
    fun mergeFromJson(target: Trip, json: JSONObject, keepPn: Boolean) {
        // id behalten, eigene Notizen bleiben erhalten
        val g = HolidayStore.parseTrip(JSONObject(json.toString()).put("id", target.tripId)) ?: return
        // Old remarks and references are captured by stop id before the plan is cleared; with
        // duplicate ids the last entry wins.
        val oldStopNotes = target.plan.associate { it.id to it.remark }
        val oldStopPhones = target.plan.associate { it.id to it.reference }
        // The merge copies fields into the existing object instead of replacing it, so other
        // holders of target see the new data.
        target.code = g.code
        target.city = g.city
        target.start = g.start
        target.end = g.end
        target.closed = g.closed
        target.stops.clear()
        target.stops.addAll(g.stops)
        target.plan.clear()
        for (p in g.plan) {
            // Stops whose id is new get an empty remark; matching ids keep the user's remark.
            p.remark = oldStopNotes[p.id].orEmpty()
            // A reference from the new data wins; the old one is restored only when keepPn is set
            // and the new reference is blank.
            if (keepPn && p.reference.isBlank()) p.reference = oldStopPhones[p.id].orEmpty()
            target.plan.add(p)
        }
        target.items.clear()
        target.items.addAll(g.items)
    }

    /** Tipps mit Art, Text und Quelle als JSON-Array. */
    fun sourcesToJson(list: List<Tip>): JSONArray {
        val array = JSONArray()
        // Each tip becomes an object with "art", "de" and "src".
        for (t in list) array.put(JSONObject().put("art", t.type).put("de", t.text).put("src", t.src))
        return array
    }

    /** Neue Position per JS an die WebView: direkt, wenn die Seite geladen ist, sonst in [holder] vormerken. */
    fun pushPositionToWebView(ok: Ref.BooleanRef, web: WebView, holder: Ref.ObjectRef<String?>, lat: Double, lng: Double, alt: Double) {
        // Kotlin formats doubles with a dot regardless of locale, so the call stays valid
        // JavaScript.
        val call = "upd($lat,$lng,$alt)"
        // While the page is not loaded only the newest call is held; a later position overwrites
        // an earlier pending one.
        if (ok.element) web.evaluateJavascript(call, null) else holder.element = call
    }

    /** Filterwerte speichern und die Ansicht neu aufbauen. */
    fun saveFilterSettings(host: HostActivity, f: EvFilter) {
        // The type filter reaches the host only when events are enabled; the stored preferences
        // are written either way.
        if (EventFeed.isEventsEnabled(host)) host.artFilter = f.art
        // Choosing chat sorting resets lastChatTime to zero.
        if (f.sort == "chat") EventFeed.lastChatTime = 0L
        host.prefs().edit()
            .putInt("evZeit", f.zeit)
            .putString("evRegion", f.region)
            .putInt("evRadius", f.radius)
            .putString("evKat", f.kat)
            .putString("evSort", f.sort)
            .putBoolean("evStar", f.star)
            .apply()
        // The dirty flag is cleared before rendering, so the rebuilt screen starts from the saved
        // values.
        host.filtersDirty = false
        TripLayouts.renderScreen(host, null)
    }

    /** Unterkunft suchen: Name aus dem Feld, sonst aus "from"; die Suche läuft im Hintergrund. */
    fun searchLodging(
        input: EditText,
        results: LinearLayout,
        status: TextView,
        busy: Ref.BooleanRef,
        countries: List<String>,
        host: HostActivity,
        fields: LinkedHashMap<String, EditText>
    ) {
        // Input is taken from the search field first and from the "from" field only when the
        // search field is blank.
        var name = input.text.toString().trim()
        if (name.isBlank()) {
            name = fields["from"]?.text?.toString()?.trim() ?: ""
        }
        results.removeAllViews()
        status.visibility = View.VISIBLE
        // Names under three characters show a hint and return before the busy flag is touched.
        if (name.length < 3) {
            status.text = translate("Erst den Namen der Unterkunft eintragen")
            return
        }
        // A search still running blocks a new one; busy is set here and handed to the task
        // together with the status and result views.
        if (busy.element) return
        busy.element = true
        status.text = translate("Suche …")
        val encoded = URLEncoder.encode(name, "UTF-8")
        val lands = countries.joinToString(",")
        // Only the name is URL-encoded; the country codes are joined with commas, and the language
        // is cut to its first two characters.
        val query = "q=" + encoded + "&land=" + lands + "&lang=" + Messages.locale.take(2)
        Background.executor.execute(LodgingSearchTask(query, host, busy, status, results, input, fields))
    }

    /** Flugstatus, Ankunft und Details in die drei TextViews schreiben. */
    fun fillFlightStatusViews(
        item: PlanItem,
        from: GeoPoint?,
        to: GeoPoint?,
        stand: TextView,
        eta: TextView,
        info: TextView,
        nums: List<String>,
        ok: Ref.BooleanRef,
        web: WebView,
        pending: Ref.ObjectRef<String?>,
        pos: FlightPosition?,
        broken: Boolean
    ) {
        // The checks run in order: connection failure, missing flight number, missing position,
        // then ground or air.
        val now = System.currentTimeMillis()
        val depAt = parseDateTime(item.start, from?.time)
        val arrAt = parseDateTime(item.end, to?.time)
        val tag = translate("Stand {0}", formatTime(now, null))

        // Funktion unterscheidet "gerade schlecht" von "kennt den Flug nicht".
        if (broken) {
            stand.text = translate("Keine Verbindung")
            eta.text = ""
            info.text = translate("Die Positionsdaten konnten gerade nicht geladen werden. Bitte später noch einmal versuchen.")
            return
        }

        // Ohne erkannte Flugnummer nichts anzeigen statt zu raten.
        if (nums.isEmpty()) {
            stand.text = translate("Flugnummer nicht erkannt")
            eta.text = ""
            info.text = translate("Bitte die Flugnummer wie auf dem Ticket eintragen (z. B. LH 400) oder das Rufzeichen angeben.")
            return
        }

        // Without a position the schedule decides the wording: more than 30 minutes before
        // departure means not airborne yet, more than 20 minutes after arrival means probably
        // landed, otherwise no signal.
        if (pos == null) {
            stand.text = when {
                depAt != null && now < depAt - 30 * 60_000L -> translate("Noch nicht in der Luft")
                arrAt != null && now > arrAt + 20 * 60_000L -> translate("Vermutlich gelandet")
                else -> translate("Gerade kein Signal")
            }
            eta.text = ""
            info.text =
                translate(
                    "Kein Flugzeug mit dem Rufzeichen {0} in Reichweite der Empfänger von adsb.lol. Über dem Meer und vor dem Start ist das normal. Weicht das Rufzeichen von der Flugnummer ab, trag es beim Flug ein.",
                    nums.joinToString(", ")
                ) + "\n" + tag
            return
        }

        // Position an die WebView schicken.
        pushPositionToWebView(ok, web, pending, pos.lat, pos.lng, pos.heading ?: 0.0)

        // Einzelwerte für die Infozeile.
        val bits = mutableListOf<String>()
        // Feet times 0.3048 gives meters, so 35000 ft shows as 10668 m.
        pos.altitudeFt?.let { bits += translate("Höhe {0} m", (it * 0.3048).roundToInt()) }
        // Knots times 1.852 gives km/h, so 450 knots shows as 833 km/h.
        pos.speedKnots?.let { bits += translate("{0} km/h", (it * 1.852).roundToInt()) }
        if (pos.label.isNotBlank()) bits += pos.label + if (pos.labelExtra.isNotBlank()) " · " + pos.labelExtra else ""
        bits += pos.ident

        // Great-circle distances to the destination and from the origin; each is null when that
        // point is missing.
        val leftKm = to?.let { haversineKm(pos.lat, pos.lng, it.lat, it.lng) }
        val fromKm = from?.let { haversineKm(pos.lat, pos.lng, it.lat, it.lng) }
        leftKm?.let { bits += translate("noch {0} km bis {1}", it.roundToInt(), item.destination) }

        // On the ground, being within 15 km of the destination counts as landed and within 15 km
        // of the origin as not yet departed; the non-null assertions hold because each distance
        // exists only when its point does.
        if (pos.onGround) {
            stand.text = when {
                leftKm != null && leftKm < 15 ->
                    translate("🛬 Gelandet in {0}", to!!.airport.ifBlank { item.destination })
                fromKm != null && fromKm < 15 ->
                    translate("🛫 Am Boden in {0}, noch nicht gestartet", from!!.airport.ifBlank { item.origin })
                else -> translate("Am Boden")
            }
            // Gelandet am Ziel: Abweichung von der geplanten Ankunft
            eta.text = if (leftKm != null && leftKm < 15 && arrAt != null)
                // Minutes between now and the planned arrival are passed on; a positive value
                // means later than planned.
                describeDelay((now - arrAt) / 60000.0, translate("Gelandet")) else ""
        } else {
            stand.text = translate("✈️ In der Luft")
            // Ankunft aus Restentfernung und Geschwindigkeit, nur über 80.
            val km = leftKm
            val kmh = pos.speedKnots
            // Arrival is estimated only above 80 knots; 370 km left at 400 knots is 740.8 km/h, so
            // 0.4995 h times 3.6E6 adds about 1,798,000 ms, roughly 30 minutes.
            if (km != null && kmh != null && kmh > 80) {
                val at = now + (km / (kmh * 1.852) * 3.6E6).toLong()
                val arrStr = translate("Ankunft etwa {0} Uhr Ortszeit", formatTime(at, to!!.time))
                // With a scheduled arrival the estimate gets the difference in minutes appended;
                // without one only the estimated time is shown.
                eta.text = arrAt?.let { sched ->
                    arrStr + " · " + describeDelay((at - sched) / 60000.0, null)
                } ?: arrStr
            } else {
                eta.text = ""
            }
        }
        // The info line joins altitude, speed, label, ident and remaining distance, then adds the
        // timestamp line.
        info.text = bits.joinToString(" · ") + "\n" + tag
    }
}
