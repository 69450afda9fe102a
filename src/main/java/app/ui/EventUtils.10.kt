/*
 * Builds and drives the event browser dialog, and holds the filtering, search, endpoint and file
 * helpers it relies on. showEventDialog loads the saved mode and radius into Ref holders, resolves
 * a location, and picks a starting month. It then hands those holders to the renderer and the
 * month-stepping action, so both read and change the same state. setPrideMode writes to the same
 * holders and redraws through the shared draw reference. applyEventFilter is the single mode
 * switch, and the month view, the fallback month search and the dialog all narrow events through
 * it.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.util.AtomicFile
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref

// Event dialog, event filters, Overpass endpoint list and event search.
// Used here, declared with the rest of the object:
//   fun regionKey(activity: HostActivity): String
//   fun sortLabel(activity: HostActivity, sort: String): String
//   fun getSortOrder(activity: HostActivity): String
//   fun dateRangeLabel(activity: HostActivity, zeit: Int): String
//   fun getBestLocationProvider(activity: HostActivity, manager: LocationManager): String?
//   fun translate(key: String, vararg args: Any?): String
//   fun addEventRows(activity: HostActivity, layout: LinearLayout, list: List<*>, showCountry: Boolean)
object EventUtils {
    @SuppressLint("MissingPermission")
    fun showEventDialog(activity: HostActivity, country: Country?, mode: String) {
        // Day 1 is set first, so later YEAR and MONTH changes cannot roll over from a day such as
        // 31 into the following month.
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, 1)
        // The mode, radius and fest name live in Ref holders, so the renderer, the month-step
        // action and setPrideMode all see each other's changes.
        val prideMode = Ref.ObjectRef<String>()
        prideMode.element = activity.prefs().getString("prideMode", "")!!.ifEmpty { if (country != null) "land" else "welt" }
        // A saved "land" mode has no meaning without a country, so it falls back to "welt".
        if (prideMode.element == "land" && country == null) prideMode.element = "welt"
        val radiusKm = Ref.IntRef()
        radiusKm.element = activity.prefs().getInt("prideRadius", 300)
        val festName = Ref.ObjectRef<String>()
        festName.element = ""
        val categoryFilter: String = if (mode == "fest") EventHelpers.selectedFest(activity) else ""
        val events = EventCatalog.eventsOf(activity.dataset().events).filterTo(ArrayList<PrideEvent>()) {
            EventCatalog.matchesMode(it, mode) && (categoryFilter.isEmpty() || it.fest == categoryFilter)
        }
        // Only unfinished trips with a start date can match in "reisen" mode.
        val activeTrips = TripStore.all().filterTo(ArrayList<Trip>()) { t -> !t.isFinished() && !t.start.isBlank() }
        var currentLocation = activity.currentLocation
        // When the activity has no fix, the provider's last known location is used. Any failure,
        // such as a missing permission, leaves the location null.
        if (currentLocation == null) try {
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val provider = getBestLocationProvider(activity, locationManager)
            if (provider != null) {
                val last = locationManager.getLastKnownLocation(provider)
                if (last != null) currentLocation = doubleArrayOf(last.latitude, last.longitude)
            }
        } catch (exception: Exception) {
            currentLocation = null
        }
        val monthMatches = filterEventsByMonth(prideMode, events, country, activeTrips, radiusKm, currentLocation, formatYearMonth(cal))
        // If the current month shows nothing, the calendar jumps to the first dated event in the
        // filtered list's own order. Characters 0–3 give the year, and 5–6 give the month minus
        // one, because Calendar months start at zero, so "06" becomes 5.
        if (monthMatches.isEmpty()) {
            val first = applyEventFilter(prideMode, events, country, activeTrips, radiusKm, currentLocation).firstOrNull { it.start.length > 0 }
            if (first != null) {
                cal.set(Calendar.YEAR, first.start.take(4).toInt())
                cal.set(Calendar.MONTH, first.start.substring(5, 7).toInt() - 1)
            }
        }
        val root = TripLayouts.createColumn(activity)
        root.setPadding(TripLayouts.dpToPx(activity, 12), TripLayouts.dpToPx(activity, 12), TripLayouts.dpToPx(activity, 12), TripLayouts.dpToPx(activity, 4))
        // The draw holder is created empty and given to the action and renderer before it is
        // filled. It must be assigned before anything calls it.
        val draw = Ref.ObjectRef<() -> Unit>()
        val rootWrap = DialogContainer(activity, MonthStepAction(cal, festName, draw, 3))
        rootWrap.addView(root)
        val runDraw: () -> Unit = DialogRenderer(root, cal, activity, country, prideMode, radiusKm, currentLocation, activeTrips, festName, draw, events)
        draw.element = runDraw
        runDraw.invoke()
        android.app.AlertDialog.Builder(activity).setView(rootWrap).setPositiveButton(translate("Schließen"), null)
            .setNeutralButton(translate("🔔 Abonnieren"), DialogClickListener(activity, country, mode, 0)).show()
    }

    /**
     * Both codes are URI-encoded, and the region segment is appended only when a region is given.
     */
    fun buildAppUrl(co: Country, region: Region?) = "https://apps.example/app/#/" +
        android.net.Uri.encode(co.code) + if (region != null) "/" + android.net.Uri.encode(region.code) else ""

    // Regional mirrors first, then the public Overpass instances.
    fun getOverpassUrls(lat: Double, lon: Double): ArrayList<String> {
        // Order matters here: callers get the regional mirrors first when the point lies inside
        // their lat/lon boxes, then the two public instances in all cases.
        val l = ArrayList<String>()
        if (lat in 34.0..72.0 && lon in -25.0..45.0) l.add("https://ovp.example/api/interpreter")
        if (lat in 14.0..84.0 && lon in -170.0..-50.0) l.add("https://ovp.example/api-na/interpreter")
        l.add("https://overpass-api.de/api/interpreter")
        l.add("https://overpass.private.coffee/api/interpreter")
        return l
    }

    // Filtered events that run during the given month (yyyy-MM).
    fun filterEventsByMonth(prideMode: Ref.ObjectRef<String>, list: ArrayList<PrideEvent>, country: Country?, trips: ArrayList<Trip>, radius: Ref.IntRef, location: DoubleArray?, month: String): ArrayList<PrideEvent> = applyEventFilter(prideMode, list, country, trips, radius, location).filter {
        // Comparing yyyy-MM prefixes as strings works because they are zero-padded. An event from
        // month 05 to 07 of a year matches 06 but not 08, and an event with no end counts only in
        // its start month.
        it.start.length > 0 && it.start.take(7) <= month && (
            if (it.end.length != 0)
                it.end
            else
                it.start
            ).take(7) >= month
    }.toCollection(ArrayList<PrideEvent>())

    fun writeFileAtomically(file: File, text: String) {
        // startWrite writes to a side file. finishWrite replaces the target only on success, while
        // failWrite discards the partial write and leaves the old contents in place before the
        // exception is rethrown.
        val atomicFile = AtomicFile(file)
        val fileOutputStream = atomicFile.startWrite()
        try {
            fileOutputStream.write(text.toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(fileOutputStream)
        } catch (exception: Exception) {
            atomicFile.failWrite(fileOutputStream)
            throw exception
        }
    }

    // Apps of the region and the country, plus worldwide apps available in the country;
    // the second set holds the keys of those worldwide apps.
    fun buildCategoryChoices(data: EventDataset, country: Country?, region: Region?, excluded: Set<String>): Pair<ArrayList<Pair<AppEntry, Boolean>>, HashSet<String>> {
        // The seen set deduplicates by AppDataStore key across region, country and worldwide apps,
        // so the earliest source wins. The Boolean is true only for region apps.
        val seen = HashSet<String>()
        var out = ArrayList<Pair<AppEntry, Boolean>>()
        region?.apps?.forEach { if (seen.add(AppDataStore.keyFor(it))) out.add(it to true) }
        country?.apps?.forEach { if (seen.add(AppDataStore.keyFor(it))) out.add(it to false) }
        val cpCodes = HashSet<String>()
        val inst = country
        // Worldwide apps are added only for a real country, never for WW or ALL. Each must have
        // availability "all" or list the country's code.
        if (inst != null && inst.code != "WW" && inst.code != "ALL") data.countries.find { it.code == "WW" }
            ?.apps?.forEach { wa ->
                val ok = wa.availability == "all" || inst.code in wa.countryCodes
                val key = AppDataStore.keyFor(wa)
                if (ok && seen.add(key)) { out.add(wa to false); cpCodes.add(key) }
            }
        // Apps with access "no" are matched against the excluded set as "restricted" instead of by
        // category. cpCodes is built before this step, so it can keep keys whose apps were removed
        // here.
        if (excluded.isNotEmpty()) out = out.filterNotTo(ArrayList()) { (en, _) -> (if (en.access == "no") "restricted" else en.category) in excluded }
        return out to cpCodes
    }

    /**
     * Keeps the original order of the events for which EventCatalog.matchesRegion accepts the
     * query.
     */
    fun filterEventsByRegion(query: String, list: ArrayList<PrideEvent>): ArrayList<PrideEvent> = ArrayList(list.filter { EventCatalog.matchesRegion(it, query) })

    // Parses "yyyy-MM-dd HH:mm" in the given zone, or the default zone if none is given.
    fun parseDateTime(local: String, zone: String?): Long? = try {
        // Only the first 16 characters are parsed, so seconds or suffixes are ignored. Shorter
        // input or a parse error gives null, and an unknown zone ID resolves to GMT through
        // TimeZone.getTimeZone.
        if (local.length < 16) null else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { timeZone = if (zone?.isNotBlank() == true) TimeZone.getTimeZone(zone) else TimeZone.getDefault() }
            .run { parse(local.take(16))?.time }
    } catch (e: Exception) { null }

    fun setPrideMode(prideMode: Ref.ObjectRef<String>, festName: Ref.ObjectRef<String>, activity: HostActivity, drawRef: Ref.ObjectRef<() -> Unit>, mode: String) {
        // The fest name is cleared on every mode change, and the mode is saved so the next dialog
        // opens in it.
        prideMode.element = mode
        festName.element = ""
        activity.prefs().edit().putString("prideMode", mode).apply()
        (drawRef.element ?: throw UninitializedPropertyAccessException("lateinit property draw has not been initialized")).invoke()
    }

    /**
     * Lists labels only for settings that differ from their defaults: zeit 0, the current region,
     * radius 0, no category, not starred, and sort "km". An all-default filter gives an empty
     * list.
     */
    fun describeFilterParts(activity: HostActivity, filter: EvFilter): ArrayList<String> {
        val parts = ArrayList<String>()
        val zeit = filter.zeit
        if (zeit != 0) parts.add(dateRangeLabel(activity, zeit))
        val currentRegion = regionKey(activity)
        val platz = filter.region
        if (platz != currentRegion)
            parts.add(
                if (platz == "land") {
                    // Without a selected country, "land" is labelled as worldwide, matching the
                    // fallback in loadEventFilter.
                    getSelectedCountry(activity)?.let { "${it.flag} ${it.name}" } ?: translate("🌍 Weltweit")
                } else if (platz == "welt") translate("🌍 Weltweit") else ("${RegionNames.icons[platz] ?: ""} " + RegionNames.label(platz)).trim()
            )
        val radius = filter.radius
        if (radius > 0) parts.add(translate("bis {0} km", radius))
        val category = filter.kat
        if (category.length > 0) parts.add(EventCatalog.categoryLabel(category))
        if (filter.star) parts.add("⭐ " + translate("Gemerkt"))
        val sort = filter.sort
        if (sort != "km") parts.add(sortLabel(activity, sort))
        return parts
    }

    /**
     * Any mode other than "land", "reisen" or "umkreis", including "welt", returns the list
     * unfiltered. With a null country, "land" keeps only events whose countryCode is null.
     */
    fun applyEventFilter(prideMode: Ref.ObjectRef<String>, list: ArrayList<PrideEvent>, country: Country?, trips: ArrayList<Trip>, radius: Ref.IntRef, location: DoubleArray?): List<PrideEvent> {
        return when (prideMode.element as String) {
            "land" -> list.filter { g -> g.countryCode == country?.code }
            // Events in a trip's country that overlap the trip; undated events by month.
            "reisen" -> list.filter { g -> trips.any { trip ->
                val enddate = trip.end.ifBlank { trip.start }
                // Dated events must overlap the trip, where a blank trip end counts as its start.
                // An event running up to the trip's start day still matches.
                g.countryCode == trip.code && if (g.start.length > 0) {
                    g.start <= enddate && g.end.ifEmpty { g.start } >= trip.start
                } else {
                    // Undated events fall back to their month from EventCatalog.sortDate, which
                    // must lie within the trip's start and end months.
                    val month = EventCatalog.sortDate(g).take(7)
                    month >= trip.start.take(7) && month <= enddate.take(7)
                }
            } }
            "umkreis" -> {
                val ds2 = location
                // The distance is converted from meters to km, so 250 km passes a radius of 300.
                // With no location, every event is treated as infinitely far and none pass.
                list.filter { (if (ds2 == null) Double.MAX_VALUE else
                    FloatArray(1).also { r -> android.location.Location.distanceBetween(ds2[0], ds2[1], it.lat, it.lon, r) }[0] / 1000.0) <= radius.element }
            }
            else -> list
        }
    }

    fun getSelectedCountry(activity: HostActivity): Country? {
        // selected country, or null for none, ALL or WW
        return activity.selectedCountry.takeIf { it != null && it.code != "ALL" && it.code != "WW" }
    }

    fun formatYearMonth(calendar: Calendar): String {
        // Calendar months are zero-based, hence the +1. Year 987 with MONTH 8 gives "0987-09".
        return String.format(Locale.ROOT, "%04d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1)
    }

    fun loadEventFilter(activity: HostActivity): EvFilter {
        // A stored evRegion wins. Without one, evScope chooses between "welt" and "land".
        var region = activity.prefs().getString("evRegion", null) ?: if (activity.prefs().getString("evScope", "land") == "welt") "welt" else "land"
        if (region == "land" && getSelectedCountry(activity) == null) region = "welt"
        // The mode is "pride" or "fest" only in event mode with the matching viewMode. Otherwise
        // it is "allg", and only "fest" carries the selected fest as its category.
        val mode = if (!EventHelpers.isEventMode(activity)) "allg" else if (activity.viewMode == "pride") "pride" else if (activity.viewMode == "fest") "fest" else "allg"
        return EvFilter("", mode,
            activity.prefs().getInt("evZeit", 0), region, activity.prefs().getInt("evRadius", 0), if (mode == "fest") EventHelpers.selectedFest(activity) else "", getSortOrder(activity), activity.prefs().getBoolean("evStar", false))
    }

    fun showSearchResults(layout: LinearLayout, view: TextView, activity: HostActivity, query: String) {
        // Old rows are always cleared, even when the query is blank and only the hint is shown.
        layout.removeAllViews()
        if (query.isBlank()) {
            view.text = translate("Stadt, Land oder Name eingeben, z. B. M\u00fcnchen oder Munich.")
            return
        }
        val list = EventRepository.search(activity.dataset().events, query, "pride", SearchMatcher(activity, 2))
        // The count reports every match, while at most 80 rows are added to the layout.
        view.text = if (list.isEmpty()) translate("Nichts gefunden. Versuch es mit dem Namen der Stadt oder des Landes.") else translate("{0} Termine gefunden", list.size)
        addEventRows(activity, layout, list.take(80), true)
    }
}
