/*
 * Builds the Android views for the events area, the community tiles, the upcoming-events preview
 * and the chat rooms page, plus the helpers they share. buildEventsView reads stored preferences
 * and the saved filter state, and gets a reference point from findCoordinates. It then narrows
 * activity.data.prides by category, time span, radius, the saved-only flag and region, and passes
 * the shared ObjectRef holders to RoomListBuilder and ResultListAdapter. The top-level vars keep
 * state across rebuilds: chatLoading guards startChatRefresh, and lastLoadTime throttles
 * refreshes. buildChatPage reads chatRooms and chatUnavailable to choose between a placeholder
 * text and one row per room.
 */
package app.ui

import org.json.JSONObject
import android.location.Location
import android.location.LocationManager
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Veranstaltungen (Pride / Feste / allgemein) und die Chat-Seite der Räume.
 */
var searchQuery = ""
/**
 * Holds the RoomListBuilder from the most recent buildEventsView call and is overwritten on every
 * rebuild.
 */
var activeScreen: RoomListBuilder? = null

/**
 * Read on every rebuild and flipped in place by the "Mehr" chip, so the fold state of the extra
 * footer area survives re-rendering.
 */
var moreExpanded = false

// Aktive Chaträume der letzten Abfrage; null, solange nichts geladen ist.
var chatRooms: ArrayList<JSONObject>? = null
/**
 * Compared with the current time to throttle reloads: after 60 s in buildEventsView and after 30 s
 * in buildChatPage. Nothing in this file assigns it.
 */
var lastLoadTime = 0L
/**
 * Only has an effect on the chat page while chatRooms is still null. An already loaded list is
 * shown even if this flag is set.
 */
var chatUnavailable = false
/**
 * Set by startChatRefresh so that a second call returns early. Nothing in this file sets it back
 * to false.
 */
var chatLoading = false

var emptyList: List<Any> = listOf()

val keySet = HashSet<Any?>()

/** Nachrichtenzahl im Chatraum eines Termins, 0 ohne Eintrag. */
fun roomMessageCount(counts: Ref.ObjectRef<HashMap<String, Int>>, event: Pride): Int {
    // An empty map returns 0 before any room key is computed for the event.
    if (counts.element.isEmpty()) return 0
    return counts.element[RoomKeys.eventKey(event)] ?: 0
}

/** Kurze Zeitangabe eines Termins; mit [short] bei Spannen nur das Ende. */
fun evShortWhen(event: Pride, short: Boolean): String {
    // A missing start date wins over everything else, and an explicit dates list wins over
    // start/end formatting.
    if (event.startDate.length == 0) return EventText.undatedText(event)
    if (event.dates.isNotEmpty()) return EventText.datesText(event, 2)
    val locale = Localizer.locale
    // The display pattern is the locale's best form of the weekday, day and abbreviated month
    // skeleton. The ISO parser uses Locale.ROOT, so parsing does not depend on the user's locale.
    val display = SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEEdMMM"), locale)
    val iso = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    // Unlesbare Daten bleiben unverändert stehen
    fun fmt(value: String) = try { display.format(iso.parse(value)!!) } catch (e: Exception) { value }
    // An end date equal to the start counts as a single day, so only the start is formatted. With
    // short set and a real range, only "bis <end>" is produced.
    val ranged = event.endDate.length > 0 && event.endDate != event.startDate
    return if (short && ranged) EventHelper.formatText("bis {0}", fmt(event.endDate))
    else if (ranged) EventHelper.formatText("{0} bis {1}", fmt(event.startDate), fmt(event.endDate))
    else fmt(event.startDate)
}

/**
 * Bezugspunkt für Entfernungen: gewählter Ort, sonst der gespeicherte
 * Standort, sonst die letzte bekannte Geräteposition.
 */
fun findCoordinates(activity: MainActivity): DoubleArray? {
    val country = activity.selectedCountry
    val city = activity.selectedCity
    // A city counts only together with a country. The first Pride whose country code and local
    // code match both supplies the coordinates, and a miss falls through to the saved location.
    if (country != null && city != null) {
        val match = activity.data.prides.firstOrNull { it.countryCode == country.code && it.localCode == city.name }
        if (match != null) return doubleArrayOf(match.latitude, match.longitude)
    }
    val saved = activity.manualLocation
    if (saved != null) return saved
    // Every exception from the location lookup is swallowed, for example a SecurityException
    // without location permission, so the result falls back to null.
    try {
        // "location" is the system service name of LocationManager.
        val manager = activity.getSystemService("location") as LocationManager
        val provider = EventHelper.bestProvider(activity, manager)
        if (provider != null) {
            val last = manager.getLastKnownLocation(provider)
            if (last != null) return doubleArrayOf(last.latitude, last.longitude)
        }
    } catch (e: Exception) {}
    // Null means no reference point. buildEventsView then drops km sorting and the radius filter.
    return null
}

/** Kacheln „Events“ und (mit LGBTQ) „Räume“ nebeneinander. */
fun addCommunityTiles(activity: MainActivity, container: LinearLayout) {
    val row = AppUtils.createRow(activity)
    // Both tiles get weight 1 and 5 dp of inner margin, so they share the row width equally with a
    // 10 dp gap.
    val leftLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
    leftLp.rightMargin = AppUtils.dpToPx(activity, 5)
    val rightLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
    rightLp.leftMargin = AppUtils.dpToPx(activity, 5)
    // With LGBTQ hidden, only one full-width events tile is added, with action 9 instead of 10,
    // and the rooms tile is left out.
    if (!isLgbtqEnabled(activity)) {
        row.addView(buildTile(activity, EventHelper.formatText("🎉 Events"),
            EventHelper.formatText("Weihnachtsmärkte und Feste in deiner Nähe"), MenuAction(activity, 9)),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        container.addView(row, AppUtils.marginParams(activity, left = 14, right = 14, bottom = 10))
        return
    }
    row.addView(buildTile(activity, EventHelper.formatText("🎉 Events"),
        EventHelper.formatText("Weihnachtsmärkte, Feste, Partys, Pride und CSD"), MenuAction(activity, 10)), leftLp)
    row.addView(buildTile(activity, EventHelper.formatText("💬 Räume"),
        EventHelper.formatText("Chaträume zu jedem Termin, 24 Stunden"), MenuAction(activity, 11)), rightLp)
    container.addView(row, AppUtils.marginParams(activity, left = 14, right = 14, bottom = 10))
}

/**
 * Returns a rounded, padded tile whose whole surface runs action on click. The bold title uses
 * onPrimary and the subtitle sits 2 dp below it.
 */
fun buildTile(activity: MainActivity, title: String, subtitle: String, action: () -> Unit): LinearLayout {
    val tile = AppUtils.createVerticalLayout(activity)
    tile.background = AppUtils.roundedBackground(activity, activity.styles.tileBackground, 20f, null)
    tile.setPadding(AppUtils.dpToPx(activity, 14), AppUtils.dpToPx(activity, 12),
        AppUtils.dpToPx(activity, 14), AppUtils.dpToPx(activity, 12))
    tile.isClickable = true
    tile.setOnClickListener { action() }
    tile.addView(AppUtils.createTextView(activity, title, 15f, activity.styles.onPrimary, true))
    tile.addView(AppUtils.createTextView(activity, subtitle, 12f, activity.styles.text, false),
        AppUtils.marginParams(activity, top = 2))
    return tile
}

/**
 * Reads the stored event kind under "evKat". An empty string means no kind restriction in
 * buildEventsView.
 */
fun getEventCategory(activity: MainActivity): String {
    return activity.prefs.getString("evKat", "")!!
}

fun buildEventsView(activity: MainActivity): ListView {
    // Pride-Filter nur, wenn LGBTQ sichtbar ist — sonst immer allgemein.
    val category = if (isLgbtqEnabled(activity))
        // Any value of activity.events other than "pride" or "fest" maps to "allg".
        when (activity.events) {
            "pride" -> "pride"; "fest" -> "fest"; else -> "allg" } else "allg"
    val root = AppUtils.createVerticalLayout(activity)

    // Region standardmäßig auf den gewählten Scope setzen
    val country = activity.selectedCountry.let { if (it == null || it.code == "ALL" || it.code == "WW") null else it }
    val prefs = activity.prefs
    // This editor is not used here; it is only handed on to ResultListAdapter.
    var region = prefs.edit()
    val regionVar = Ref.ObjectRef<String>()
    // The region comes from "evRegion" if stored, otherwise from "evScope": "welt" stays "welt"
    // and any other value becomes "land". It is an ObjectRef so the adapter and the menu action
    // share the same holder and see later changes.
    regionVar.element = prefs.getString("evRegion", null) ?:
        if (prefs.getString("evScope", "land") == "welt") "welt" else "land"
    // "land" needs a country, so without one the region switches to "welt". This lets the later
    // filter rely on a non-null country for "land".
    if (regionVar.element == "land" && country == null) regionVar.element = "welt"
    // This stored "evZeit" drives the date span below, while the segment highlighting uses the
    // zeit value from loadFilter.
    val zeit = activity.prefs.getInt("evZeit", 0)
    var radius = activity.prefs.getInt("evRadius", 0)
    var sort = EventHelper.evSortMode(activity)
    val ref = findCoordinates(activity)
    // Without a reference point, entfernung returns Double.MAX_VALUE. A non-zero radius would then
    // remove every event, so the radius is cleared and km sorting falls back to date.
    if (ref == null) { if (sort == "km") sort = "datum"; radius = 0 }

    // When sorting by chat, a refresh is requested early so room counts can arrive. The second
    // check further down cannot start a second load, because chatLoading is then already set.
    if (sort == "chat" && System.currentTimeMillis() - lastLoadTime > 60_000L) {
        startChatRefresh(activity)
    }

    val codeCont = HashMap<String, String?>()
    val codeName = HashMap<String, String?>()
    // Maps country code to continent and to name. On duplicate codes, the later country overwrites
    // the earlier one.
    for (land in activity.data.countries) { codeCont[land.code] = land.continent; codeName[land.code] = land.name }

    val title = EventHelper.formatText("Events")

    val search = AppUtils.createEditText(activity,
        EventHelper.formatText("Name, Stadt oder Land suchen"),
        searchQuery, false, StringMapper(activity, 0), FieldMapper(3))

    // Suchfeld, Zeitleiste und Detail-Chips scrollen mit der Liste.
    val content = AppUtils.createVerticalLayout(activity)
    var fltState = EventHelper.loadFilter(activity)
    val selectedZeit = fltState.zeit
    // vorFilter keeps the unmodified state, including any negative quick-pick value, for the
    // time-segment clicks and the reset chip.
    val vorFilter = fltState
    // Die Schnellwahl-Tage stehen in der Zeitleiste, nicht als Detail-Chip.
    if (selectedZeit < 0) fltState = fltState.copy(zeit = 0)

    val details = EventHelper.buildDetailLines(activity, fltState)

    // Filter-Kopf: Suchfeld mit „Filter“-Chip rechts.
    val filterRow = AppUtils.createRow(activity)
    filterRow.gravity = Gravity.CENTER_VERTICAL
    val searchLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    searchLp.leftMargin = AppUtils.dpToPx(activity, 18)
    searchLp.topMargin = AppUtils.dpToPx(activity, 4)
    searchLp.bottomMargin = AppUtils.dpToPx(activity, 8)
    searchLp.rightMargin = AppUtils.dpToPx(activity, 8)
    filterRow.addView(search, searchLp)
    // Trägt die Zahl der aktiven Filter, wenn welche gesetzt sind.
    val filterBtn = AppListViews.createChip(activity,
        if (details.isEmpty()) EventHelper.formatText("⚙️ Filter")
        else EventHelper.formatText("⚙️ Filter ({0})", details.size),
        details.isNotEmpty(), MenuAction(activity, 1))
    filterBtn.setPadding(AppUtils.dpToPx(activity, 14), AppUtils.dpToPx(activity, 11),
        AppUtils.dpToPx(activity, 14), AppUtils.dpToPx(activity, 11))
    filterRow.addView(filterBtn, AppUtils.marginParams(activity,
        width = ViewGroup.LayoutParams.WRAP_CONTENT, right = 18, bottom = 4))
    content.addView(filterRow)

    // Zeitleiste: eine Kapsel mit gleich breiten Feldern (0 = alle, -1 heute, -3 morgen, -2 Wochenende).
    val segments = AppUtils.createRow(activity)
    segments.gravity = Gravity.CENTER_VERTICAL
    segments.background = AppUtils.roundedBackground(activity, activity.styles.surface, 20f, activity.styles.border)
    segments.setPadding(AppUtils.dpToPx(activity, 3), AppUtils.dpToPx(activity, 3),
        AppUtils.dpToPx(activity, 3), AppUtils.dpToPx(activity, 3))
    val options = listOf(
        Pair(0, EventHelper.formatText("Alle")),
        Pair(-1, EventHelper.formatText("Heute")),
        Pair(-3, EventHelper.formatText("Morgen")),
        Pair(-2, EventHelper.formatText("Wochenende")))
    // Each option becomes an equal-weight cell. The cell matching selectedZeit gets bold text and
    // a rounded background, and SegmentTextFitter is attached to react to each layout change.
    options.forEachIndexed { index, option ->
        val value = option.first
        val label = option.second
        val selected = selectedZeit == value
        val cell = AppUtils.createTextView(activity, label, 13f,
            if (selected) activity.styles.selectedText else activity.styles.text, selected)
        cell.gravity = Gravity.CENTER
        cell.maxLines = 1
        cell.setPadding(AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 8),
            AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 8))
        cell.addOnLayoutChangeListener(SegmentTextFitter(cell, label, activity))
        if (selected) {
            cell.background = AppUtils.roundedBackground(activity, activity.styles.onPrimary, 17f, null)
        }
        cell.isClickable = true
        cell.setOnClickListener(TimeChipClick(value, vorFilter, activity))
        val cellLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        // Only cells after the first get a 2 dp left gap, so the row starts flush with the capsule
        // padding.
        if (index > 0) cellLp.leftMargin = AppUtils.dpToPx(activity, 2)
        segments.addView(cell, cellLp)
    }
    content.addView(segments, AppUtils.marginParams(activity, left = 18, right = 18, bottom = 8))
    // The detail chips and the reset chip sit in a horizontal scroll without a scrollbar, so many
    // chips scroll sideways instead of being squeezed into the row width.
    if (details.isNotEmpty()) {
        val detailRow = AppUtils.createRow(activity)
        detailRow.gravity = Gravity.CENTER_VERTICAL
        detailRow.setPadding(AppUtils.dpToPx(activity, 18), 0, AppUtils.dpToPx(activity, 18), AppUtils.dpToPx(activity, 8))
        for (txt in details) { detailRow.addView(AppListViews.createChip(activity, txt, false, MenuAction(activity, 3)), AppUtils.marginParams(activity, width = -2, right = 6)) }
        val reset = AppListViews.createChip(activity, EventHelper.formatText("✕ Zurücksetzen"),
            false, ActionRunnable(1, vorFilter, activity))
        detailRow.addView(reset, AppUtils.marginParams(activity, width = -2))
        val detailRowScroll = HorizontalScrollView(activity)
        detailRowScroll.isHorizontalScrollBarEnabled = false
        detailRowScroll.addView(detailRow)
        content.addView(detailRowScroll)
    }
    root.addView(content)

    // Von-Bis-Spanne zur gespeicherten Zeitwahl; null = ohne Zeitfilter.
    val spann: Pair<String, String>? = when (zeit) {
        0 -> null
        -1 -> Pair(EventText.dateOffset(0), EventText.dateOffset(0))
        -3 -> Pair(EventText.dateOffset(1), EventText.dateOffset(1))
        -2 -> {
            // Wochenende: Samstag bis Sonntag, an beiden Tagen ab heute
            val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            val bis = if (day == 1) 0 else 8 - day
            Pair(EventText.dateOffset(if (day != 1 && day != 7) 6 - day else 0), EventText.dateOffset(bis))
        }
        else -> Pair(EventText.dateOffset(0), EventText.dateOffset(zeit))
    }
    // Standort für die Hinweise merken, nur wenn er sich geändert hat.
    if (ref != null) {
        // The coordinates are stored as floats in the "app" preferences. The contains check covers
        // the first run, where the 0f default could equal a real coordinate. Widgets are refreshed
        // only when the point actually changed.
        val merker = activity.getSharedPreferences("app", 0)
        val laNeu = ref[0].toFloat(); val loNeu = ref[1].toFloat()
        if (!merker.contains("evNotifyLat")
            || merker.getFloat("evNotifyLat", 0f) != laNeu
            || merker.getFloat("evNotifyLon", 0f) != loNeu) {
            merker.edit().putFloat("evNotifyLat", laNeu)
                .putFloat("evNotifyLon", loNeu).apply()
            EventHelper.refreshWidgetsAsync(activity)
        }
    }
    // When "evStar" is set, only events reported by isSavedEvent remain.
    val meinesVorab = activity.prefs.getBoolean("evStar", false)

    // Region is not filtered yet, so the continent counts below see every event that passes the
    // other filters.
    val landOhne = EventText.filterUpcoming(activity.data.prides)
        .filter { EventText.matchesCategory(it, category) }
        .filter { spann == null || EventText.isActiveBetween(it, spann.first, spann.second) }
        .filter { radius == 0 || entfernung(ref, it) <= radius }
        .filter { !meinesVorab || EventHelper.isSavedEvent(activity, it) }
    // Kontinent ohne Treffer: auf weltweit zurückfallen.
    val nachLand = landOhne.groupingBy { codeCont[it.countryCode] }.eachCount()
    // Any region other than "land" or "welt" is a continent key. A continent with zero matching
    // events falls back to "welt" instead of showing an empty list.
    if (regionVar.element != "land" && regionVar.element != "welt") {
        if (nachLand[regionVar.element] == null) regionVar.element = "welt"
    }
    val subtitle = if (regionVar.element == "land" && country != null) country.name
        else if (regionVar.element == "welt")
            EventHelper.formatText("Weltweit") else Continents.continentName(regionVar.element)
    // The header card is inserted at index 0, above the search and time rows that were added
    // earlier.
    root.addView(AppUtils.buildChipCard(activity, text = "🎉",
        title = title, description = subtitle), 0)
    val events = Ref.ObjectRef<List<Pride>>()
    events.element = landOhne.filter { it ->
        when (regionVar.element) {
            "welt" -> true
            "land" -> it.countryCode == country?.code
            else -> codeCont[it.countryCode] == regionVar.element } }
    // For "fest", a stored kind that no current event has is ignored. For example, if no remaining
    // event carries the stored kind, all kinds stay listed and evfKat is cleared, which also keeps
    // it out of the filtered flag.
    var evfKat = if (category == "fest") getEventCategory(activity) else ""
    if (category == "fest") {
        // Eine gespeicherte Art, die im Bestand fehlt, leert die Liste nicht.
        val artIndex = events.element.groupingBy { it.category }.eachCount()
        val evfEffektiv = if (evfKat.isEmpty() || artIndex[evfKat] != null) evfKat else ""
        events.element = events.element.filter { evfEffektiv.isEmpty() || it.category == evfEffektiv }
        evfKat = evfEffektiv
    }
    val hasRef = ref != null
    val monF = SimpleDateFormat("LLLL yyyy", Localizer.locale)
    val isoF = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    // True as soon as anything differs from the defaults. The default region is "welt" without a
    // country and "land" with one.
    val filtered = zeit != 0 || radius > 0 || evfKat.isNotEmpty() || meinesVorab ||
        regionVar.element != (if (country == null) "welt" else "land")
    val distance = if (ref != null) DistanceOrder(ref) else null
    val zeilen = NameLookup(0, codeName)
    // roomCounts and listing start empty. They are ObjectRefs so the builder and the adapter share
    // the same holders.
    val roomCounts = Ref.ObjectRef<HashMap<String, Int>>()
    roomCounts.element = HashMap()
    val listing = Ref.ObjectRef<List<Pride>>()
    listing.element = listOf()
    // Adapter und Liste verweisen aufeinander: der Adapter erhält die Liste über photo.
    val photo = Ref.ObjectRef<RoomListBuilder>()
    val adapter = ResultListAdapter(listing, activity, zeilen, distance, regionVar, country, region, roomCounts, photo)
    val spec = RoomListBuilder(roomCounts, events, category, zeilen, sort, activity,
        meinesVorab, filtered, isoF, monF, hasRef,
        country, listing, adapter, ref)
    // The adapter was built before the builder existed, so its photo holder stays empty until this
    // assignment.
    photo.element = spec
    activeScreen = spec
    spec.ensureSorted()
    // This runs on every build once 60 s have passed. The chatLoading guard in startChatRefresh
    // prevents an overlapping load.
    if (System.currentTimeMillis() - lastLoadTime > 60_000L) {
        startChatRefresh(activity)
    }

    val footer = AppUtils.createVerticalLayout(activity)
    // Hinweis-Umkreis (prefs evNotifyKm); hervorgehoben, solange einer gesetzt ist.
    val evNotifyKm = activity.getSharedPreferences("app", 0).getInt("evNotifyKm", 0)
    // Karte / Monatsansicht / Mehr als Zeile, „Mehr“ klappt den Bereich darunter auf.
    val moreContent = AppUtils.createVerticalLayout(activity)
    moreContent.visibility = if (moreExpanded) View.VISIBLE else View.GONE
    val arrow = if (moreExpanded) "▴ " else "▾ "
    val moreBtn = AppListViews.createChip(activity, arrow + EventHelper.formatText("Mehr"), false, ConstantSupplier(0))
    // Toggles the shared flag and updates visibility and the arrow label in place, without
    // rebuilding the screen.
    moreBtn.setOnClickListener {
        moreExpanded = !moreExpanded
        moreContent.visibility = if (moreExpanded) View.VISIBLE else View.GONE
        moreBtn.text = (if (moreExpanded) "▴ " else "▾ ") + EventHelper.formatText("Mehr")
    }
    addScrollRow(footer, listOf(
        AppListViews.createChip(activity, EventHelper.formatText("🗺️ Karte"), false,
            MapDialogTask(activity, ref, 1)),
        AppListViews.createChip(activity, EventHelper.formatText("📅 Monatsansicht"), false,
            DeferredAction4(activity, regionVar, country, category)),
        moreBtn), activity)
    // The notify chip is highlighted and shows the radius, for example "bis 25 km", whenever the
    // stored "evNotifyKm" is above 0.
    addScrollRow(moreContent, listOf(
        AppListViews.createChip(activity, if (evNotifyKm > 0)
            EventHelper.formatText("🔔 Hinweis: bis {0} km", evNotifyKm)
        else EventHelper.formatText("🔔 Hinweis in der Nähe"),
            evNotifyKm > 0, MenuAction(activity, 12)),
        AppListViews.createChip(activity, EventHelper.formatText("🔔 Kalender abonnieren"),
            false, DeferredAction(activity, country, category, 0)),
        AppListViews.createChip(activity, "📝 " + EventHelper.formatText("Termin vorschlagen"),
            false, ActionTask3(activity, category, 0))), activity)
    moreContent.addView(AppUtils.createTextView(activity,
        EventHelper.formatText("Termine von den Webseiten der Veranstalter, ohne Gewähr. " +
            "Zu jedem Termin gibt es einen Chatraum, Nachrichten verschwinden nach 24 Stunden."),
        11f, activity.styles.textSecondary, false),
        AppUtils.marginParams(activity, left = 24, top = 4, right = 24, bottom = 4))
    footer.addView(moreContent)
    // root becomes the list header and footer the list footer around the adapter's rows.
    val lv = AppUtils.createListView(activity, root, adapter, footer)
    return lv
}

/**
 * Chip-Zeile — horizontal scrollend mit Randabstand.
 */
fun addScrollRow(parent: LinearLayout, chips: List<View>, activity: MainActivity) {
    // Applies 18 dp side padding and 8 dp bottom padding. Each chip wraps its content with an 8 dp
    // right margin, and the row sits in a HorizontalScrollView without a scrollbar.
    val scroll = AppUtils.createRow(activity)
    scroll.gravity = Gravity.CENTER_VERTICAL
    scroll.setPadding(AppUtils.dpToPx(activity, 18), 0,
        AppUtils.dpToPx(activity, 18), AppUtils.dpToPx(activity, 8))
    for (chip in chips) {
        scroll.addView(chip, AppUtils.marginParams(activity,
            width = ViewGroup.LayoutParams.WRAP_CONTENT, right = 8))
    }
    val h = HorizontalScrollView(activity)
    h.isHorizontalScrollBarEnabled = false
    h.addView(scroll)
    parent.addView(h)
}

/** Entfernung in km; ohne Bezugspunkt unendlich weit. */
fun entfernung(ref: DoubleArray?, s: Pride): Double {
    // Double.MAX_VALUE makes every radius comparison fail when there is no reference point.
    if (ref == null) return Double.MAX_VALUE
    val result = FloatArray(1)
    // distanceBetween writes meters into result[0], which are then converted to kilometers, so
    // 2500 m becomes 2.5.
    Location.distanceBetween(ref[0], ref[1], s.latitude, s.longitude, result)
    return result[0] / 1000.0
}

/**
 * LGBTQ content counts as visible unless "lgbtq" is in hiddenCategories.
 */
fun isLgbtqEnabled(activity: MainActivity): Boolean =
    !activity.hiddenCategories.contains("lgbtq")


/** Startet eine Chat-Laderunde, solange keine läuft. */
fun startChatRefresh(activity: MainActivity) {
    // Returns at once while a load is flagged. The flag is set before the task is queued, so two
    // calls in a row start only one DispatchTask on the network executor.
    if (chatLoading) return
    chatLoading = true
    val ctx = activity.applicationContext
    BackgroundExecutors.networkExecutor.execute(DispatchTask(ctx, activity, 3))
}

// Kategorie setzen + Events-Reiter neu aufbauen.
fun setCategory(activity: MainActivity, category: String) {
    // All pending and open state is reset before the tab is set and renderScreen runs, so the
    // rebuilt events screen starts without a detail, city picker or filter open.
    activity.events = category
    activity.hasPendingPermission = false
    val tab = MainTab.EVENTS
    EventHelper.cancelPending(activity)
    activity.selectedDetail = null
    activity.cityPickerOpen = false
    activity.filterOpen = false
    activity.tab = tab
    AppUtils.renderScreen(activity, null)
}

// Vorschau: naechste anstehende Events des gewaehlten Orts.
// Nur Terminseiten-Listings (generated), die in den nächsten 30 Tagen stattfinden.
fun addUpcomingEvents(activity: MainActivity, col: LinearLayout) {
    // Without a selected country the preview is skipped entirely.
    val land = activity.selectedCountry ?: return
    val ort = activity.selectedCity
    val horizont = EventText.dateOffset(30)
    // Only generated entries of the selected country and city are kept, and only those active
    // between today and 30 days ahead.
    val veranstaltungen = activity.data.prides.filter { it.generated }
    val aufData = EventText.filterEvents(veranstaltungen, land, ort)
        .filter { EventText.isActiveBetween(it, EventText.dateOffset(0), horizont) }
    if (aufData.isEmpty()) return
    // Ist ein Ort gewählt, stehen dessen eigene Termine allein in der Vorschau.
    val amOrt = ort?.let { hier -> aufData.filter { it.localCode == hier.name } } ?: emptyList()
    val ueberschrift = if (amOrt.isNotEmpty() && ort != null)
        EventHelper.formatText("🎉 Events in {0}", ort.name)
    else EventHelper.formatText("🎉 Events in {0}", land.name)
    val vorschau = (if (amOrt.isNotEmpty()) amOrt else aufData)
        .take(4)
    val vorKarte = AppUtils.createCardLayout(activity, 22f)
    vorKarte.setPadding(0, AppUtils.dpToPx(activity, 10), 0, AppUtils.dpToPx(activity, 6))
    vorKarte.addView(AppUtils.createTextView(activity, ueberschrift, 15f, activity.styles.text, true),
        AppUtils.marginParams(activity, left = 16, right = 16, bottom = 2))
    // Nutzt die geteilte Listen-Kachel, damit Vorschau und Ansicht gleich aussehen.
    EventHelper.addEventList(activity, vorKarte, vorschau, false)
    val mehr = AppUtils.createTextView(activity, EventHelper.formatText("Alle Events anzeigen"), 14f, activity.styles.onPrimary, true)
    mehr.setPadding(AppUtils.dpToPx(activity, 16), AppUtils.dpToPx(activity, 8), AppUtils.dpToPx(activity, 16), AppUtils.dpToPx(activity, 8))
    mehr.isClickable = true
    mehr.setOnClickListener(ClickAction2(activity, 0))
    vorKarte.addView(mehr)
    col.addView(vorKarte, AppUtils.marginParams(activity, left = 14, right = 14, bottom = 10))
}
// ===== Chat-Seite: aktive Raeume =====

fun buildChatPage(activity: MainActivity): ScrollView {
    // Liste höchstens alle 30 Sekunden neu laden.
    if (System.currentTimeMillis() - lastLoadTime > 30_000L) startChatRefresh(activity)
    var col = AppUtils.createVerticalLayout(activity)
    col.addView(AppUtils.buildChipCard(activity,
        text = "💬",
        title = EventHelper.formatText("Räume"),
        description = EventHelper.formatText("Zu jedem Pride und jeder Veranstaltung gibt es einen Chatraum. Nachrichten verschwinden nach 24 Stunden.")))
    var lgbtqCard = AppUtils.createCardLayout(activity, 22f)
    lgbtqCard.setPadding(0, AppUtils.dpToPx(activity, 6), 0, AppUtils.dpToPx(activity, 6))
    lgbtqCard.addView(AppUtils.createTextView(activity, EventHelper.formatText("Gerade aktiv"), 16f, activity.styles.text, true), AppUtils.marginParams(activity, left = 16, top = 8, right = 16, bottom = 4))
    // Four states follow: unavailable and nothing loaded, still loading, loaded but empty, and one
    // row per room.
    val list = chatRooms
    var row: View? = null // Platzhalter oder Listenzeile
    if (list == null && chatUnavailable) {
        row = AppUtils.createTextView(activity, EventHelper.formatText("Der Chat ist gerade nicht erreichbar."), 14f, activity.styles.textSecondary, false)
        lgbtqCard.addView(row, AppUtils.marginParams(activity, left = 16, top = 6, right = 16, bottom = 10))
    } else if (list == null) {
        row = AppUtils.createTextView(activity, EventHelper.formatText("Lade …"), 14f, activity.styles.textSecondary, false)
        lgbtqCard.addView(row, AppUtils.marginParams(activity, left = 16, top = 6, right = 16, bottom = 10))
    } else if (list.isEmpty()) {
        row = AppUtils.createTextView(activity, EventHelper.formatText("Gerade schreibt niemand. Öffne einen Termin unter Events und schreib die erste Nachricht."), 14f, activity.styles.textSecondary, false)
        lgbtqCard.addView(row, AppUtils.marginParams(activity, left = 16, top = 6, right = 16, bottom = 10))
    } else {
        // Termin und Landesnamen lokal nachschlagen; unbekannte Räume fallen weg.
        val nachHash = HashMap<String, Pride>()
        // Maps each event's room key to its Pride. When two events share a key, the later one
        // wins.
        for (s in activity.data.prides) nachHash[RoomKeys.eventKey(s)] = s
        for (n in list) {
            // A room whose "raum" key has no local event is skipped silently.
            val s = nachHash[n.optString("raum")] ?: continue
            val anz = n.optInt("n")
            var land = n.optString("cc")
            // A known country code is replaced by its name; otherwise the raw code stays. An empty
            // code adds no ", land" suffix.
            land = activity.data.countries.find { it.code == land }?.name ?: land
            val zeile = AppUtils.createVerticalLayout(activity)
            zeile.setPadding(AppUtils.dpToPx(activity, 16), AppUtils.dpToPx(activity, 8), AppUtils.dpToPx(activity, 16), AppUtils.dpToPx(activity, 8))
            zeile.isClickable = true
            zeile.setOnClickListener(ActionClickListener2(activity, s, 0))
            // A room without a "name" field shows the local event's name.
            zeile.addView(AppUtils.createTextView(activity, "💬 ${n.optString("name", s.name)}", 15f, activity.styles.onPrimary, true))
            val ort = n.optString("stadt", s.city)
            val ortTeil = ort + if (land.isNotEmpty()) ", $land" else ""
            // Only exactly 1 uses the singular form.
            val nachricht = if (anz == 1) EventHelper.formatText("{0} Nachricht", anz) else EventHelper.formatText("{0} Nachrichten", anz)
            val letzte = n.optLong("letzte")
            // Minutes since the "letzte" timestamp, clamped at 0 for times in the future. 90
            // minutes gives round(1.5) = 2, so "vor 2 Std.". 59.6 minutes rounds to 60 and lands
            // in the hour branch as "vor 1 Std.".
            val minuten = Math.max(0L, Math.round((System.currentTimeMillis() - letzte) / 60000.0))
            val alter = when { minuten < 1 -> EventHelper.formatText("gerade eben"); minuten < 60 -> EventHelper.formatText("vor {0} Min.", minuten); else -> EventHelper.formatText("vor {0} Std.", Math.round(minuten / 60.0)) }
            zeile.addView(AppUtils.createTextView(activity, "📍 $ortTeil · $nachricht · $alter", 12f, activity.styles.textSecondary, false),
                AppUtils.marginParams(activity, top = 2))
            lgbtqCard.addView(zeile)
        }
    }
    col.addView(lgbtqCard, AppUtils.marginParams(activity, left = 14, right = 14, bottom = 4))
    col.addView(AppUtils.createTextView(activity, EventHelper.formatText("Einen Raum öffnest du über den Knopf 💬 Chat bei jedem Termin."), 13f, activity.styles.textSecondary, false), AppUtils.marginParams(activity, left = 24, top = 8, right = 24, bottom = 4))
    val footer = AppUtils.createRow(activity)
    footer.setPadding(AppUtils.dpToPx(activity, 18), 0,
        AppUtils.dpToPx(activity, 18), AppUtils.dpToPx(activity, 8))
    footer.addView(AppListViews.createChip(activity, EventHelper.formatText("Zu den Events"), false, MenuAction(activity, 7)),
        AppUtils.marginParams(activity, width = -2, right = 8))
    footer.addView(AppListViews.createChip(activity, EventHelper.formatText("🔄 Aktualisieren"), false, MenuAction(activity, 8)),
        AppUtils.marginParams(activity, width = -2))
    col.addView(footer)
    // The column is wrapped by scrollWithFooter to form the returned ScrollView.
    return AppUtils.scrollWithFooter(activity, col)
}
