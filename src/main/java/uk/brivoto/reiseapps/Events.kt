/*
 * Builds the Events tab (parties, festivals and Pride) with its entry tiles, and the Rooms tab
 * that lists active chat rooms. eventsScreen reads the filter settings from SharedPreferences and
 * narrows data.prides by time, radius, starred and later by region and category. Each filter chip
 * writes one setting and calls show(), which rebuilds the whole screen. eventsScreenFill then
 * applies the search text and the sort, and draws only the result section. The file-level rooms
 * cache (roomsData, roomsAt and the loading and failure flags) is filled by loadRooms on the io
 * executor and posted back to main, where it redraws the open tab.
 */
package uk.brivoto.reiseapps

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.Collator
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import uk.brivoto.reiseapps.MainActivity.Tab

// ═════════════════════════════════════════════════════════════════════════
//  Events (Veranstaltungen und Pride) und Chaträume.
// ═════════════════════════════════════════════════════════════════════════

// ─── Events (Veranstaltungen und Pride) ───

private var evQuery = ""
/**
 * Closure set on each eventsScreen build that captures that build's filtered list and settings;
 * the search box and loadRooms invoke it to redraw only the result section without rebuilding the
 * screen.
 */
private var evRefill: (() -> Unit)? = null
/**
 * The full filtered and sorted list from the last fill, not cut to 25, which the map chip passes
 * on.
 */
private var evShown: List<Pride> = emptyList()

/** Die aktiven Chaträume mit Nachrichtenzahl, vom Chat-Server geladen. */
var roomsData: List<JSONObject>? = null
/**
 * Time in ms of the last finished load, whether it succeeded or failed; 0 forces a reload on the
 * next build, and the screens reload once it is older than 60 s (Events) or 30 s (Rooms).
 */
var roomsAt = 0L
/**
 * Guards against overlapping requests; while true, loadRooms returns at once.
 */
private var roomsLoading = false
/**
 * True when the last response was not 200 or had no "raeume" array; roomsData then keeps its
 * previous value.
 */
private var roomsFailed = false

/** Öffnet den Events-Reiter in der gewählten Art ("fest" oder "pride"). */
fun MainActivity.openEvents(art: String) {
    // Resetting eventsAll makes the list start cut to its first 25 entries again.
    eventsMode = art
    eventsAll = false
    openTab(Tab.EVENTS)
}

/** Wechselt den Reiter und schließt eine offene Detailansicht. */
fun MainActivity.openTab(to: Tab) {
    flushSave()
    detail = null; placesMode = false; assignMode = false
    tab = to; show()
}

/**
 * Chosen festival category, where empty means all; with a non-null default, getString returns ""
 * when the key is missing.
 */
fun MainActivity.eventsKat(): String = prefs.getString("evKat", "")!!

/** Mittelpunkt für Entfernungen: Stadt mit Termin, sonst Ortsmitte, sonst letzter Standort. */
fun MainActivity.eventCenter(): DoubleArray? {
    val c = country; val ci = city
    if (c != null && ci != null) {
        // First choice is an event in the chosen country whose lc equals the chosen city's name,
        // then placesCenter, then the last known device location; the result is [lat, lon].
        val hit = data.prides.firstOrNull { it.cc == c.code && it.lc == ci.name }
        if (hit != null) return doubleArrayOf(hit.lat, hit.lon)
    }
    placesCenter?.let { return it }
    // Any exception from the location lookup, such as a missing permission, gives null, so callers
    // drop the radius filter and distance sort.
    return try {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val pr = locProvider(lm)
        if (pr != null) lm.getLastKnownLocation(pr)?.let { doubleArrayOf(it.latitude, it.longitude) } else null
    } catch (e: Exception) { null }
}

fun MainActivity.eventsEntry(c: LinearLayout) {
    // Both tiles are hidden when the "lgbtq" category is hidden.
    if ("lgbtq" in hiddenCats()) return
    val row = hbox()
    // Zero width with weight 1 makes the two tiles share the row equally.
    row.addView(eventsEntryTile(t("🎉 Events"), t("Partys, Festivals, Pride und CSD weltweit")) {
        openEvents(eventsMode.ifEmpty { "fest" })
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { rightMargin = dp(5) })
    row.addView(eventsEntryTile(t("💬 Räume"), t("Chaträume zu jedem Termin, 24 Stunden")) {
        openTab(Tab.ROOMS)
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { leftMargin = dp(5) })
    c.addView(row, lp(l = 14, r = 14, b = 10))
}

private fun MainActivity.eventsEntryTile(title: String, sub: String, onClick: () -> Unit): View {
    val v = vbox(); v.background = round(p.accentSoft, 20f)
    v.setPadding(dp(14), dp(12), dp(14), dp(12)); v.isClickable = true
    v.setOnClickListener { onClick() }
    v.addView(label(title, 15f, p.accent, true))
    v.addView(label(sub, 12f, p.text), lp(t = 2))
    return v
}

/** Die Events: ein Reiter für beides (Partys, Festivals und Pride). */
fun MainActivity.eventsScreen(): View {
    val pride = eventsMode == "pride"
    val root = vbox()
    val c = country
    val pr = prefs
    val e = pr.edit()
    // Holds "land", "welt" or a continent key; when evRegion is unset, evScope decides between
    // "welt" and "land".
    var land = pr.getString("evRegion", null)
        ?: if (pr.getString("evScope", "land") == "welt") "welt" else "land"
    // Without a chosen country the own-country region cannot apply, so it falls back to worldwide.
    if (land == "land" && c == null) land = "welt"
    // Time window chosen by the Zeitraum chips: 0 all, -1 today, -2 this weekend, otherwise days
    // ahead.
    val zeit = pr.getInt("evZeit", 0)
    var km = pr.getInt("evRadius", 0)
    var sort = pr.getString("evSort", "datum")!!
    val center = eventCenter()
    // ohne Mittelpunkt gibt es weder Umkreis noch Sortierung nach Entfernung
    if (center == null) { km = 0; if (sort == "km") sort = "datum" }
    // Chat sorting needs current room counts; the second loadRooms call further down returns early
    // while this one is still loading.
    if (sort == "chat" && System.currentTimeMillis() - roomsAt > 60_000) loadRooms()
    val contOf = HashMap<String, String>()
    // Maps country code to continent key, used for the region filter and for the per-continent
    // counts.
    for (land0 in data.countries) contOf[land0.code] = land0.cont
    eventsScreenChipRow(root, null, listOf(
        chip(t("🎉 Veranstaltungen"), !pride) { eventsMode = "fest"; eventsAll = false; show() },
        chip(t("🏳️‍🌈 Pride & CSD"), pride) { eventsMode = "pride"; eventsAll = false; show() }))
    // Result container added below the chip rows further down; eventsScreenFill redraws only this.
    val sh = vbox()
    root.addView(searchBox(t("Name, Stadt oder Land suchen"), evQuery, false, { q ->
        evQuery = q; eventsAll = false; evRefill?.invoke()
    }, null))
    // A null range from PrideUtil.range applies no time limit.
    val gew = PrideUtil.range(zeit)
    // Each build with a center stores it for EventNotify and refreshes the widget.
    center?.let { EventNotify.savePos(this, it[0], it[1]); EventsWidget.refresh(this) }
    val stern = pr.getBoolean("evStar", false)
    val liste = ArrayList<Pride>()
    // Region and category are not applied here, so the region chip counts cover every region that
    // is not yet filtered.
    for (p in PrideUtil.upcoming(data.prides)) {
        if (PrideUtil.isKind(p, if (pride) "pride" else "fest") && (gew == null || PrideUtil.occursIn(p, gew.first, gew.second))
            && (km == 0 || eventsScreenKm(center, p) <= km)
            && (!stern || EventNotify.starred(this, p))) liste.add(p)
    }
    eventsScreenChipRow(root, t("Zeitraum"), listOf(
        t("Alle Termine") to 0, t("Heute") to -1, t("Dieses Wochenende") to -2,
        t("Nächste 7 Tage") to 7, t("Nächste 30 Tage") to 30, t("Nächste 3 Monate") to 92
    ).map { (name, tage) -> chip(name, zeit == tage) { eventsScreenSet(e) { it.putInt("evZeit", tage) } } })
    // Counts per continent key; events whose country is not in data.countries are counted under
    // "".
    val jeKontinent = liste.groupingBy { contOf[it.cc].orEmpty() }.eachCount()
    // A stored continent with no events in the list falls back to worldwide, without changing the
    // saved setting.
    if (land != "land" && land != "welt" && jeKontinent[land] == null) land = "welt"
    val ziel = if (land == "land" && c != null) c.name
               else if (land == "welt") t("Weltweit") else Continents.name(land)
    root.addView(gradientHero(null, "🎉", t("Events"), ziel, null, null, true), 0)
    val regions = ArrayList<View>()
    if (c != null) {
        // The chip shows how many listed events are in the chosen country, e.g. 3 matching cc
        // codes give "(3)".
        var z = 0; for (pr in liste) if (pr.cc == c.code) z++
        regions.add(chip("${c.flag} ${c.name} ($z)", land == "land") { eventsScreenSet(e) { it.putString("evRegion", "land") } })
    }
    regions.add(chip(t("🌍 Weltweit"), land == "welt") { eventsScreenSet(e) { it.putString("evRegion", "welt") } })
    // Only continents with at least one event get a chip, in Continents.ORDER.
    for (key in Continents.ORDER) {
        val z = jeKontinent[key] ?: continue
        regions.add(chip("${Continents.ICONS[key]} ${Continents.name(key)} ($z)", land == key) { eventsScreenSet(e) { it.putString("evRegion", key) } })
    }
    eventsScreenChipRow(root, t("Region"), regions)
    eventsScreenChipRow(root, t("Umkreis"), listOf(0, 100, 300, 1000).map { r ->
        chip(if (r == 0) t("Jede Entfernung") else t("bis {0} km", r), km == r) {
            // The center is checked again at tap time, so a radius cannot be saved without a
            // reference point.
            if (r > 0 && eventCenter() == null) toast(t("Für die Entfernung bitte eine Stadt wählen oder den Standort erlauben."))
            else eventsScreenSet(e) { it.putInt("evRadius", r) }
        }
    })
    // Region: weltweit, das eigene Land oder ein Kontinent
    var passend = liste.filter {
        (land == "welt") || (land == "land" && it.cc == c?.code) || (land != "land" && contOf[it.cc] == land) }
    // Category filtering applies only to festivals; Pride mode always uses "".
    var kat = if (pride) "" else eventsKat()
    if (!pride) {
        val arten = passend.groupingBy { it.cat }.eachCount()
        // A stored category with no event in the current region is ignored for this build, and the
        // preference stays unchanged.
        if (kat.isNotEmpty() && arten[kat] == null) kat = ""
        // The Art row appears only when more than one category is present.
        if (arten.size > 1) eventsScreenChipRow(root, t("Art"), buildList {
            add(chip(t("Alle Arten"), kat.isEmpty()) { eventsScreenSet(e) { it.putString("evKat", "") } })
            for (key in PrideUtil.FEST_KATS) {
                val z = arten[key] ?: continue
                add(chip("${PrideUtil.katName(key)} ($z)", kat == key) {
                                            // Tapping the selected category clears it; kat here is
                                            // the effective value after the reset above.
                                            eventsScreenSet(e) { it.putString("evKat", if (kat == key) "" else key) } })
            }
        })
        passend = passend.filter { kat.isEmpty() || it.cat == kat }
    }
    eventsScreenChipRow(root, t("Sortieren"), listOf(
        chip(t("📅 Nach Datum"), sort == "datum") { eventsScreenSet(e) { it.putString("evSort", "datum") } },
        chip(t("📍 Nach Entfernung"), sort == "km") { if (eventCenter() == null)
            toast(t("Für die Entfernung bitte eine Stadt wählen oder den Standort erlauben."))
            else eventsScreenSet(e) { it.putString("evSort", "km") } },
        chip(t("🔤 Nach Name"), sort == "name") { eventsScreenSet(e) { it.putString("evSort", "name") } },
        // roomsAt = 0 erzwingt frische Raumzahlen beim nächsten Aufbau
        chip(t("💬 Aktive Chats zuerst"), sort == "chat") { roomsAt = 0; eventsScreenSet(e) { it.putString("evSort", "chat") } }))
    root.addView(sh)
    // Distances are shown when sorting by distance or when a radius is set, and only when there is
    // a center.
    val nachEntf = center != null && (sort == "km" || km > 0)
    // mFmt gives the month-and-year header in the app locale; iso parses the synthetic mid-month
    // date built from a sort key.
    val mFmt = SimpleDateFormat("LLLL yyyy", I18n.locale())
    val iso = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    // True when any filter differs from its default (region "land" with a country, else "welt");
    // it makes the reset chip appear even with an empty query.
    val aktiv = zeit != 0 || km > 0 || kat.isNotEmpty() || stern
        || land != (if (c != null) "land" else "welt")
    evRefill = { eventsScreenFill(sh, passend, if (pride) "pride" else "fest", sort, aktiv, stern,
        nachEntf, iso, mFmt, c, center, e) }
    eventsScreenFill(sh, passend, if (pride) "pride" else "fest", sort, aktiv, stern, nachEntf, iso, mFmt, c, center, e)
    // The callback of this load calls evRefill, so room counts and chat sorting update once the
    // data arrives.
    if (System.currentTimeMillis() - roomsAt > 60_000) loadRooms()
    val merk = EventNotify.km(this)
    val zeilen = ArrayList<View>().apply {
        // The month view is limited to the country only when the region is "land".
        add(chip(t("📅 Monatsansicht"), false) { prideMonth(if (land == "land") c else null, if (pride) "pride" else "fest") })
        add(chip(t("🗺️ Karte"), false) {
            val raum0 = HashMap<String, Int>()
            // Room counts are read from roomsData at tap time, so the map uses the newest loaded
            // values.
            roomsData?.forEach { raum0[it.optString("raum")] = it.optInt("n") }
            showEventsMap(evShown, center) { raum0[ChatRoom.id(it)] ?: 0 }
        })
        add(chip(if (merk > 0) t("🔔 Hinweis: bis {0} km", merk) else t("🔔 Hinweis in der Nähe"),
            merk > 0) { eventNotifySettings() })
        add(chip(t("🔔 Kalender abonnieren"), false) { prideSubscribe(c, if (pride) "pride" else "fest") })
        // this@eventsScreen is needed because inside apply the receiver is the ArrayList.
        val merkz = EventNotify.stars(this@eventsScreen).size
        add(chip("⭐ " + t("Gemerkt") + (if (merkz > 0) " ($merkz)" else ""), stern) {
            eventsScreenSet(e) { it.putBoolean("evStar", !stern) } })
        add(chip("📝 " + t("Termin vorschlagen"), false) {
            suggestEvent(if (pride) "pride" else "party") })
    }
    eventsScreenChipRow(root, null, zeilen)
    root.addView(label(t("Termine von den Webseiten der Veranstalter, ohne Gewähr. Zu jedem Termin gibt es einen Chatraum, Nachrichten verschwinden nach 24 Stunden."), 11f, p.sub),
        lp(l = 24, t = 4, r = 24, b = 4))
    return scrollPage(root)
}

/** Eine waagerecht scrollbare Chipzeile mit optionaler Überschrift. */
private fun MainActivity.eventsScreenChipRow(root: LinearLayout, heading: String?, items: List<View>) {
    val row = hbox().apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(18), 0, dp(18), dp(8))
        if (heading != null) addView(label(heading, 11f, p.sub, true).apply { minWidth = dp(64) }, lp(w = ViewGroup.LayoutParams.WRAP_CONTENT, r = 6))
        for (b in items) addView(b, lp(w = ViewGroup.LayoutParams.WRAP_CONTENT, r = 8))
    }
    val scroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(row) }
    root.addView(scroll)
}

/** Speichert eine Filtereinstellung und baut den Reiter neu auf. */
private fun MainActivity.eventsScreenSet(e: SharedPreferences.Editor, f: (SharedPreferences.Editor) -> Unit) {
    // The same editor is reused for every chip; after apply, show() rebuilds the screen, which
    // reads the new value back from prefs.
    f(e); e.apply(); eventsAll = false; show()
}

/**
 * Distance in km from the center; Double.MAX_VALUE without a center sorts such events last and
 * fails every radius check.
 */
private fun eventsScreenKm(center: DoubleArray?, p: Pride): Double {
    if (center == null) return Double.MAX_VALUE
    val out = FloatArray(1)
    Location.distanceBetween(center[0], center[1], p.lat, p.lon, out)
    // distanceBetween returns meters, so 12500 m becomes 12.5 km.
    return out[0] / 1000.0
}

/** Zeichnet Trefferzahl und Terminliste neu: Suche, Sortierung und Monatsgruppen. */
private fun MainActivity.eventsScreenFill(sh: LinearLayout, liste: List<Pride>, sect: String, sort: String,
                             reset: Boolean, stars: Boolean, nachEntf: Boolean,
                             iso: SimpleDateFormat, mFmt: SimpleDateFormat,
                             c: Country?, center: DoubleArray?, e: SharedPreferences.Editor) {
    // Cleared first because evRefill and "show all" call this again on the same container.
    sh.removeAllViews()

    // Nachrichtenzahl je Raum
    val raum = HashMap<String, Int>()
    // Room id to message count "n", used for the per-line counts and the chat sort.
    roomsData?.forEach { raum[it.optString("raum")] = it.optInt("n") }
    val query = evQuery.trim()
    // PrideSearch gets a lookup from country code to name, falling back to the code; the filter
    // below keeps the list order of the matches.
    val passt = if (query.isEmpty()) liste else
        PrideSearch.find(liste, query, sect) { cc ->
            data.countries.firstOrNull{ it.code == cc }?.name ?: cc }.toSet()
    var fill = liste.filter { it in passt }
    when (sort) {
        "km" -> {
            // Nearest first, with ties broken by PrideUtil.sortKey.
            val vergleich = compareBy<Pride> { eventsScreenKm(center, it) }
            fill = fill.sortedWith(vergleich.then(compareBy { PrideUtil.sortKey(it) }))
        }
        "name" -> {
            // A locale-aware Collator orders names the way the UI language expects, not by raw
            // char codes.
            val col = Collator.getInstance(I18n.locale())
            fill = fill.sortedWith { x, y -> col.compare(x.name, y.name) }
        }
        // Aktive Chats nach oben, bei Gleichstand nach Termin
        "chat" -> {
            fun chats(x: Pride) = if (raum.isEmpty()) 0 else raum[ChatRoom.id(x)] ?: 0
            val vergleich = compareByDescending<Pride> { chats(it) }
            fill = fill.sortedWith(vergleich.then(compareBy { PrideUtil.sortKey(it) }))
        }
    }
    val zahl = hbox().apply { gravity = Gravity.CENTER_VERTICAL }
    // The singular form is used only for exactly one result.
    zahl.addView(label(if (fill.size == 1) t("{0} Termin", fill.size) else t("{0} Termine", fill.size),
        14f, p.text, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    if (reset || query.isNotEmpty())
        zahl.addView(chip(t("Filter zurücksetzen"), false) {
            evQuery = ""
            // Resets time, radius, category, starred and region to their defaults; evSort is not
            // reset.
            eventsScreenSet(e) { it.putInt("evZeit", 0).putInt("evRadius", 0).putString("evKat", "").putBoolean("evStar", false)
                .putString("evRegion", if (c != null) "land" else "welt") }
        }, lp(w = ViewGroup.LayoutParams.WRAP_CONTENT))
    sh.addView(zahl, lp(l = 24, t = 4, r = 18, b = 6))
    val card = card(22f).apply { setPadding(0, dp(6), 0, dp(6)) }
    sh.addView(card, lp(l = 14, r = 14, b = 4))
    // The message is chosen in this order: the starred filter, then no filter and no query
    // (nothing upcoming), otherwise a miss.
    if (fill.isEmpty()) card.addView(label(
        if (stars) t("Noch nichts gemerkt. Tippe bei einem Termin auf ☆.")
        else if (!reset && query.isEmpty()) t("Gerade steht kein Termin an.")
        else t("Nichts gefunden. Versuch es mit dem Namen der Stadt oder des Landes."),
        14f, p.sub), lp(l = 16, t = 10, r = 16, b = 10))
    evShown = fill
    // Only the first 25 are drawn unless "show all" set eventsAll.
    val zeigen = if (eventsAll) fill else fill.take(25)
    val km: ((Pride) -> Double)? = if (nachEntf) { x -> eventsScreenKm(center, x) } else null
    // Date mode groups consecutive entries whose sortKey shares its first 7 characters under one
    // month header; there is no re-sort here, so the list order from PrideUtil.upcoming decides
    // the runs.
    if (sort == "datum") {
        var i = 0
        while (i < zeigen.size) {
            val monat = PrideUtil.sortKey(zeigen[i]).take(7)
            var j = i
            while (j < zeigen.size && PrideUtil.sortKey(zeigen[j]).take(7) == monat) j++
            val d = try { iso.parse("$monat-15") } catch (e: Exception) { null }
            if (d != null) {
                val m = mFmt.format(d)
                // Capitalizes the first letter, because standalone month names are lowercase in
                // some locales.
                card.addView(label(m.replaceFirstChar { ch -> ch.titlecase(I18n.locale()) }, 13f, p.sub, true),
                    lp(l = 16, t = if (i == 0) 6 else 12, r = 16, b = 2))
            }
            // Draws the run from i to j exclusive, then continues at j, the first entry of the
            // next month.
            prideLines(card, zeigen.subList(i, j), true, km) { raum[ChatRoom.id(it)] ?: 0 }; i = j
        }
    } else prideLines(card, zeigen, true, km) { raum[ChatRoom.id(it)] ?: 0 }
    if (fill.size > zeigen.size)
        card.addView(label(t("Alle {0} Termine anzeigen", fill.size), 14f, p.accent, true).apply {
            setPadding(dp(16), dp(8), dp(16), dp(8)); isClickable = true
            // Sets eventsAll and redraws only this section with the same arguments.
            setOnClickListener { eventsAll = true; eventsScreenFill(sh, liste, sect, sort, reset, stars, nachEntf, iso, mFmt, c, center, e) }
        })
    if (nachEntf) {
        val ci = city
        // Mirrors eventCenter's first choice: the city is named only when it has an event in the
        // chosen country.
        val ab = if (c != null && ci != null && data.prides.any { it.cc == c.code && it.lc == ci.name })
            t("Entfernung ab {0}", ci.name)
            else t("Entfernung ab deinem Standort")
        sh.addView(label(ab, 11f, p.sub), lp(l = 24, t = 4, r = 24))
    }
}

// ─── Chaträume ───

/** Holt die aktiven Räume vom Chat-Server und zeichnet den offenen Reiter neu. */
fun MainActivity.loadRooms() {
    if (roomsLoading) return
    roomsLoading = true
    // The application context is captured for the background thread instead of the activity.
    val app = applicationContext
    io.execute {
        // Any exception turns into code 0 with an empty object, which counts as a failure below.
        val (code, j) = try { Sync.chat(app, "GET", "raeume", null) }
                        catch (error: Exception) { 0 to JSONObject() }
        main.post {
            // roomsAt is set even on failure, so automatic retries wait for the usual interval.
            roomsLoading = false; roomsAt = System.currentTimeMillis()
            val raeume = j.optJSONArray("raeume")
            roomsFailed = code != 200 || raeume == null
            if (!roomsFailed && raeume != null)
                // Entries that are not JSON objects are dropped.
                roomsData = (0 until raeume.length()).mapNotNull { raeume.optJSONObject(it) }
            if (tab == Tab.ROOMS && detail == null)
                // Passes the current scroll offset of the rooms page to show, so the rebuild can
                // keep the list position.
                show((container.getChildAt(0) as? ScrollView)?.scrollY)
            // On the Events tab only the result section is redrawn, through the closure from the
            // last build.
            if (tab == Tab.EVENTS && detail == null) evRefill?.invoke()
        }
    }
}

private fun MainActivity.agoLabel(ms: Long): String {
    // Minutes are rounded and clamped at 0 for future times; 90 minutes gives 90/60 = 1.5, which
    // rounds to "vor 2 Std."
    val mins = Math.max(0L, Math.round((System.currentTimeMillis() - ms) / 60_000.0))
    return when {
        mins < 1 -> t("gerade eben")
        mins < 60 -> t("vor {0} Min.", mins)
        else -> t("vor {0} Std.", Math.round(mins / 60.0))
    }
}

/** Alle aktiven Räume mit Ort, Nachrichtenzahl und letzter Aktivität. */
fun MainActivity.roomsScreen(): View {
    // Rooms refresh after 30 s, while the Events screen waits 60 s.
    if (System.currentTimeMillis() - roomsAt > 30_000) loadRooms()
    val root = vbox()
    root.addView(gradientHero(null, "💬", t("Räume"),
        t("Zu jedem Pride und jeder Veranstaltung gibt es einen Chatraum. Nachrichten verschwinden nach 24 Stunden."),
        null, null, true))
    val card = card(22f).apply { setPadding(0, dp(6), 0, dp(6)) }
    root.addView(card, lp(l = 14, r = 14, b = 4))
    card.addView(label(t("Gerade aktiv"), 16f, p.text, true), lp(l = 16, t = 8, r = 16, b = 4))
    val raeume = roomsData
    when {
        // Checked in order: failed with no data, still loading, no active rooms, then the list.
        raeume == null && roomsFailed -> card.addView(label(
            t("Der Chat ist gerade nicht erreichbar."), 14f, p.sub), lp(l = 16, t = 6, r = 16, b = 10))
        raeume == null -> card.addView(label(
            t("Lade …"), 14f, p.sub), lp(l = 16, t = 6, r = 16, b = 10))
        raeume.isEmpty() -> card.addView(label(
            t("Gerade schreibt niemand. Öffne einen Termin unter Events und schreib die erste Nachricht."),
            14f, p.sub), lp(l = 16, t = 6, r = 16, b = 10))
        else -> {
            val termine = HashMap<String, Pride>()
            // Maps each chat room id to its event; rooms with no matching event are skipped below.
            for (x in data.prides) termine[ChatRoom.id(x)] = x
            for (r in raeume) {
                val raum = r.optString("raum")
                val pr = termine[raum] ?: continue
                val n = r.optInt("n"); val land = r.optString("cc")
                val name = data.countries.firstOrNull{ it.code == land }?.name ?: land
                card.addView(vbox().apply {
                    setPadding(dp(16), dp(8), dp(16), dp(8)); isClickable = true
                    setOnClickListener { openChat(pr) }
                    // The server's room name and city are preferred, with the event's own values
                    // as fallback.
                    addView(label("💬 " + r.optString("name", pr.name), 15f, p.accent, true))
                    addView(label("📍 " + (r.optString("stadt", pr.city)) +
                        (if (name.isNotEmpty()) ", $name" else "") +
                        " · " + (if (n == 1) t("{0} Nachricht", n) else t("{0} Nachrichten", n)) +
                        " · " + agoLabel(r.optLong("letzte")), 12f, p.sub),
                        lp(t = 2))
                })
            }
        }
    }
    root.addView(label(t("Einen Raum öffnest du über den Knopf 💬 Chat bei jedem Termin."),
        13f, p.sub), lp(l = 24, t = 8, r = 24, b = 4))
    root.addView(hbox().apply {
        setPadding(dp(18), 0, dp(18), dp(8))
        addView(chip(t("Zu den Events"), false) { openEvents(eventsMode.ifEmpty { "fest" }) }, lp(w = ViewGroup.LayoutParams.WRAP_CONTENT, r = 8))
        // A manual refresh is ignored while a load is already running.
        addView(chip(t("🔄 Aktualisieren"), false) { loadRooms() }, lp(w = ViewGroup.LayoutParams.WRAP_CONTENT))
    })
    return scrollPage(root)
}
