/*
 * Holds helpers for the events screen: reading and writing the event filter in shared preferences,
 * the filter and calendar-subscription dialogs, widget refresh and a nearby-places search. The
 * nearby search sends one query to several servers, starting them one after another on worker
 * threads, and returns the first list that comes back. The filter dialog keeps its choices in
 * local variables and rebuilds all chip rows after every tap. Nothing reaches preferences until a
 * dialog button writes them, and most actions then call TripLayouts.reloadEvents to refresh the
 * list.
 */
package app.ui

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.util.AtomicFile
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import uk.brivoto.reiseapps.EventsWidget

object EventUtils {

    var cachedText: String? = null
    @Volatile
    var cachedBanner: Boolean? = null
    @Volatile
    var cachedTime: Long? = null
    @Volatile
    var cachedTimestamp: Long = 0
    val cacheLock = Any()

    fun HostActivity.regionKey(): String {
        // The reset button in showFilterDialog uses this as the default "Wo" region.
        return if (getSelectedCountry() != null) "land" else "welt"
    }

    fun HostActivity.getFavorites(): List<String> {
        // Favorites are stored as one newline-separated string, and blank lines are dropped. A
        // missing key gives an empty list.
        val favs = getPrefs().getString("favs", "")
        return (favs ?: "").split("\n").filter { !it.isBlank() }
    }

    fun HostActivity.getSortOrder(): String {
        // Einmalig auf Sortierung nach Entfernung umstellen.
        if (!getPrefs().getBoolean("evSortKm", false)) getPrefs().edit().putBoolean("evSortKm", true).putString("evSort", "km").apply()
        // This is a one-time migration. The first call forces "km" and sets the evSortKm flag, and
        // later calls return whatever was saved. The !! holds because the default is "km".
        // showFilterDialog also writes evSortKm, so a saved sort is never overwritten here.
        return getPrefs().getString("evSort", "km")!!
    }

    /**
     * A stored value that does not parse gives an empty list, and array entries that are not
     * objects are skipped. Missing keys fall back to "allg", "welt" and "km" for the strings, 0
     * for the ints and false for st.
     */
    fun HostActivity.loadFilters(): MutableList<EvFilter> {
        val arr = try {
            JSONArray(getPrefs().getString("evFilters", "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i)
            // Constructor arguments are read in order from the keys n, a, z, r, km, k, s, st.
            if (o != null) EvFilter(o.optString("n"), o.optString("a", "allg"), o.optInt("z"), o.optString("r", "welt"), o.optInt("km"), o.optString("k"), o.optString("s", "km"), o.optBoolean("st")) else null
        }.toMutableList()
    }

    fun HostActivity.showSubscribeDialog(country: Country?, kat: String) {
        // Feste und allgemeine Termine: direkt das passende Abo, ohne Auswahl.
        if (kat == "fest") { showCalendarSubscribe(this, "FEST"); return }
        if (kat == "allg") { showCalendarSubscribe(this, "ALLG"); return }
        val b = AlertDialog.Builder(this)
            .setTitle(translate("🔔 Kalender abonnieren"))
            .setMessage(translate("Im Abo stehen alle Termine mit festem Datum. Neue Termine kommen von selbst dazu, dein Kalender holt sie etwa einmal am Tag."))
        // Without a country only the worldwide feed is offered. With one, the positive button
        // subscribes to that country's code and the neutral button to the worldwide feed (cc =
        // null).
        if (country == null) {
            b.setPositiveButton(translate("Weltweit")) { _, _ -> showCalendarSubscribe(this, null) }
        } else {
            b.setPositiveButton(translate("Nur {0}", country.name)) { _, _ -> showCalendarSubscribe(this, country.code) }
            b.setNeutralButton(translate("Weltweit")) { _, _ -> showCalendarSubscribe(this, null) }
        }
        b.show()
    }

    fun showCalendarSubscribe(act: HostActivity, cc: String?) {
        // cc picks the feed: null is worldwide, "FEST" and "ALLG" are the fixed feeds, and any
        // other value becomes a per-country path.
        val httpsUrl = when (cc) { null -> "https://calendar-feed.example/pride.ics"; "FEST" -> "https://calendar-feed.example/festivals.ics"; "ALLG" -> "https://calendar-feed.example/events.ics"; else -> "https://calendar-feed.example/pride/$cc.ics" }
        // Only option 1 uses the webcal scheme, so the device hands it to a calendar app. The
        // other options keep the https form.
        val webcalUrl = httpsUrl.replaceFirst("https://", "webcal://")
        val opts = arrayOf<CharSequence>(translate("Google Kalender"), translate("Andere Kalender-App"), translate("Link kopieren"))
        val b = AlertDialog.Builder(act).setTitle(translate("🔔 Kalender abonnieren"))
            .setItems(opts) { _, which ->
                when (which) {
                    // The https feed URL is appended as the cid parameter of a web calendar link.
                    // If no activity can open it, the link is copied so the user can paste it.
                    0 -> { val google = "https://calendar.google.com/calendar/r?cid="
                        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(google + httpsUrl))) }
                        catch (e: Exception) { Toast.makeText(act, translate("Bitte öffne {0} — der Link liegt in der Zwischenablage.", "calendar.google.com"), Toast.LENGTH_LONG).show(); checkoutClipboard(act, httpsUrl) } }
                    1 -> { try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webcalUrl))) }
                        catch (e: Exception) { checkoutClipboard(act, httpsUrl); Toast.makeText(act, translate("Keine passende App gefunden. Der Link liegt in der Zwischenablage."), Toast.LENGTH_LONG).show() } }
                    2 -> checkoutClipboard(act, httpsUrl)
                }
            }
        b.setNegativeButton(translate("Abbrechen"), null)
        b.show()
    }

    fun addChipRow(layout: LinearLayout, act: HostActivity, label: String, chips: List<View>) {
        // Each row is a small muted label followed by a horizontally scrolling strip of chips.
        // This lets long chip lists stay on one line.
        layout.addView(TripLayouts.createTextView(act, label, 12f, act.palette().mutedColor, true), TripLayouts.makeLayoutParams(act, left = 22, top = 10, bottom = 4))
        val hVert = Gravity.CENTER_VERTICAL
        val rowView = TripLayouts.createRow(act)
        run {
            val row = rowView
            row.gravity = hVert
            row.setPadding(act.dpToPx(18), 0, act.dpToPx(18), 0)
            for (chip in chips) row.addView(chip, TripLayouts.makeLayoutParams(act, width = ViewGroup.LayoutParams.WRAP_CONTENT, right = 8))
            val hs = HorizontalScrollView(act)
            hs.isHorizontalScrollBarEnabled = false
            hs.addView(row)
            layout.addView(hs)
        }
    }

    /**
     * Locale.ROOT always gives a dot decimal separator, which matters because the query box
     * separates values with commas. For example, 52.520008 becomes "52.52001".
     */
    fun formatCoord(coordinate: Double): String = String.format(java.util.Locale.ROOT, "%.5f", coordinate)

    fun readAtomicFile(file: File): String {
        // Reading through AtomicFile rolls back an interrupted earlier write to its backup. A
        // missing file throws instead of returning an empty string.
        val bytes = AtomicFile(file).readFully()
        return String(bytes, Charsets.UTF_8)
    }

    fun fetchNearbyPlaces(lat: Double, lon: Double, radiusM: Int, abort: ConditionSupplier): ArrayList<Event> {
        // Degree offsets for the bounding box. With radiusM 5000, latDiff is about 0.0449.
        val latDiff = radiusM / 111320.0
        // Longitude degrees shrink with cos(lat). The 0.2 floor keeps the divisor from reaching
        // zero near the poles and caps the span at 5× latDiff. At lat 60, cos is 0.5, so lonDiff
        // is about 0.0898.
        val lonDiff = radiusM / (max(0.2, Math.cos(Math.toRadians(lat))) * 111320.0)
        val box = "(" + formatCoord(lat - latDiff) + "," + formatCoord(lon - lonDiff) + "," + formatCoord(lat + latDiff) + "," + formatCoord(lon + lonDiff) + ")"
        val q = "[out:json][timeout:25];(" +
            "nwr[\"lgbtq\"]" + box + ";nwr[\"gay\"]" + box + ";nwr[\"lesbian\"]" + box + ";" +
            "nwr[\"lgbtq:gay\"]" + box + ";nwr[\"lgbtq:men\"]" + box + ";nwr[\"lgbtq:lesbian\"]" + box + ";nwr[\"lgbtq:women\"]" + box + ";" +
            ");out center tags 500;"
        // Server order matters: urls[0] starts at once and each later one only on the stagger
        // timer or after every started server has answered.
        val urls = getOverpassUrls(lat, lon)
        // Workers register their connections here so the finally block can disconnect them from
        // this thread. That is why the list is synchronized.
        val conns: MutableList<HttpURLConnection> = Collections.synchronizedList(ArrayList())
        val resQueue: BlockingQueue<Pair<String, Any>> = LinkedBlockingQueue()
        val workers: MutableList<Thread> = ArrayList()
        val errs: MutableList<String> = ArrayList()
        // 50 s overall limit for the whole search, shared by all servers.
        val deadline = System.currentTimeMillis() + 50000L
        val startedAt = System.currentTimeMillis()
        val stagger = 5000L
        // Server gestaffelt anfragen; die erste Liste als Antwort gewinnt.
        return try {
            // Each worker gets its own thread and reports through resQueue as a pair of URL and
            // either a List of events or an Exception. Daemon threads do not keep the process
            // alive.
            fun launch(url0: String) {
                val th = Thread(BackgroundWork(url0, q, conns, resQueue, 8))
                th.isDaemon = true
                th.start()
                workers.add(th)
            }
            var startedA = 1
            var nextStagger = startedAt + stagger
            launch(urls[0])
            var taken = 0
            var anyBusy = false
            var anyTimeoutSeen = false
            // The loop runs while a started server has not reported or a server is still
            // unstarted. Once every server has failed, it exits to the SearchFailedException
            // below.
            while (taken < startedA || startedA < urls.size) {
                // Checked each round, at least about once a second because of the 1000 ms poll
                // cap. An abort ends the search through the finally cleanup.
                if (abort.get()) throw IOException("abgebrochen")
                val now = System.currentTimeMillis()
                if (now >= deadline) {
                    // Error entries start with "host:", so the prefix identifies failed hosts.
                    // Pending and unstarted URLs whose host has not already failed get a timeout entry.
                    val failedHosts = errs.map { it.substringBefore(":") }.toSet()
                    for (remainingUrl in urls) { val hh = URL(remainingUrl).host; if (hh !in failedHosts) errs.add("$hh: ${translate("Zeitüberschreitung")}") }
                    throw SearchFailedException(errs, anyBusy, true)
                }
                // Example: if urls[0] fails after 2 s, taken equals startedA, so urls[1] starts at
                // once instead of waiting until 5 s. nextStagger then moves to 7 s.
                if (startedA < urls.size && (now >= nextStagger || taken == startedA)) {
                    launch(urls[startedA++])
                    nextStagger = now + stagger
                    continue
                }
                // Sleep until the deadline, or until the next stagger when a server is still
                // waiting. The 1 ms floor avoids a zero timeout, and the 1000 ms cap keeps abort
                // checks frequent.
                var wait = deadline - now
                if (startedA < urls.size) wait = min(wait, nextStagger - now)
                val r = resQueue.poll(max(1L, min(wait, 1000L)), TimeUnit.MILLISECONDS) ?: continue
                taken++
                val obj = r.second
                // The first list wins even if other servers are still running. The finally block
                // then stops them.
                if (obj is List<*>) {
                    val kept = ArrayList<Event>()
                    for (it in obj) {
                        val ev = it as Event
                        // The query box is a rectangle, so results in its corners are dropped by
                        // exact distance. With radiusM 5000, an event 6 km away diagonally is
                        // discarded.
                        val dist = FloatArray(1)
                        Location.distanceBetween(lat, lon, ev.lat, ev.lon, dist)
                        if (dist[0] <= radiusM) kept.add(ev)
                    }
                    return kept
                } else {
                    // A failure only counts this server as reported. The search goes on with the
                    // remaining or pending servers.
                    val e = obj as Exception
                    val kind = errorMessage(e)
                    if (e is BusyException) anyBusy = true
                    if (kind == "Zeitüberschreitung") anyTimeoutSeen = true
                    val host = URL(r.first).host
                    errs.add("$host: ${translate(kind)}")
                    continue
                }
            }
            throw SearchFailedException(errs, anyBusy, anyTimeoutSeen)
        } finally {
            // Iterating a synchronized list needs its lock, because workers may still be adding
            // connections. Each disconnect is wrapped in runCatching so one failure does not stop
            // the rest.
            synchronized(conns) {
                for (connection in conns) {
                    runCatching { connection.disconnect() }
                }
            }
            for (worker in workers) {
                worker.interrupt()
            }
        }
    }

    /**
     * The returned strings double as translation keys. fetchNearbyPlaces compares against
     * "Zeitüberschreitung" to set its timeout flag, so renaming it breaks that check. Unknown
     * errors fall back to the message, then the class name.
     */
    fun errorMessage(e: Exception): String {
        return when {
            e is BusyException -> "ausgelastet"
            e is UnknownHostException -> "Adresse nicht auflösbar (DNS, VPN oder Werbeblocker?)"
            e is SocketTimeoutException -> "Zeitüberschreitung"
            e is ConnectException -> "Verbindung abgelehnt"
            e is SSLException -> "Sichere Verbindung fehlgeschlagen"
            (e.message ?: "").contains("timeout", ignoreCase = true) -> "Zeitüberschreitung"
            else -> e.message ?: e.javaClass.simpleName
        }
    }

    fun checkoutClipboard(act: android.app.Activity, text: String) {
        val cb = act.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        cb.setPrimaryClip(android.content.ClipData.newPlainText("Link", text))
    }

    /**
     * Works on a copy of the saved filter held in local vars that chip taps change. Preferences
     * are written only by the dialog buttons, so Cancel discards everything.
     */
    fun HostActivity.showFilterDialog(editCustom: Boolean) {
        val filter = loadEventFilter()
        var savedArt = filter.art
        var savedZeit = filter.zeit
        var savedRegion = filter.region
        var savedKm = filter.km
        var savedKat = filter.kat
        var savedSort = filter.sort
        var savedStar = filter.star
        val sel = getSelectedCountry()
        val here = EventHelpers.coordinates(this)
        val orte = EventMatcher.kinds
        val arrMatchers = EventMatcher.buildMatchers(getCatalog().categories)
        val continentOf: MutableMap<String, String> = HashMap()
        for (c in getCatalog().countries) continentOf[c.code] = c.continent

        val root = TripLayouts.createColumn(this)
        val nameEdit = EditText(this)
        if (editCustom) {
            nameEdit.hint = translate("Name, z. B. Wochenende in Europa")
            nameEdit.setSingleLine(true)
            nameEdit.setTextColor(palette().textColor)
            nameEdit.setHintTextColor(palette().mutedColor)
            root.addView(nameEdit, TripLayouts.makeLayoutParams(this, left = 20, top = 4, right = 20, bottom = 4))
        }

        val box = TripLayouts.createColumn(this)
        box.setPadding(0, dpToPx(4), 0, dpToPx(8))
        val sc = android.widget.ScrollView(this)
        sc.addView(box)
        root.addView(sc, TripLayouts.makeLayoutParams(this))

        // render is declared before it is assigned so the chip callbacks inside the lambda can
        // call it again.
        var render: (() -> Unit)? = null
        // Each call clears box and rebuilds every row, so the highlighted chips always match the
        // current local values. Region labels and values are built under the same conditions, so
        // indexOf keeps them aligned. "welt" is left out when a country is selected and
        // coordinates are known, and "land" only appears with a selected country.
        render = {
            box.removeAllViews()
            val labelZ = arrayOf<CharSequence>(translate("Heute"), translate("Morgen"), translate("Dieses Wochenende"), translate("Nächste 7 Tage"), translate("Nächste 30 Tage"), translate("Nächste 3 Monate"), translate("Alle Termine"))
            val valZ = intArrayOf(-1, -3, -2, 7, 30, 92, 0)
            val chipsZ = ArrayList<TextView>()
            var ci = 0
            while (ci < labelZ.size) { val v0 = valZ[ci]
                // The day codes match timeLabel: -1 today, -3 tomorrow, -2 this weekend, positive
                // numbers are day spans, and 0 means all dates.
                chipsZ.add(TripLayouts.createFilterChip(this, labelZ[ci].toString(), savedZeit == v0) { savedZeit = v0; render?.invoke() }); ci++ }
            addChipRow(box, this, translate("Zeitraum"), chipsZ)

            val dreikm = if (sel != null && here != null) translate("Paar km") else translate("Stadt à 3 km")
            val labelR = arrayOf<CharSequence>(dreikm, translate("Umkreis")).plus(if (sel != null && here != null) arrayOf<CharSequence>() else arrayOf<CharSequence>(translate("Welt"))).plus(if (sel != null) arrayOf<CharSequence>("${sel.name}") else arrayOf<CharSequence>()).plus(translate("Ganz weit weg"))
            val valR = arrayOf<String>("stadt", "km").plus(if (sel != null && here != null) arrayOf<String>() else arrayOf<String>("welt")).plus(if (sel != null) arrayOf<String>("land") else arrayOf<String>()).plus("sonstwo")
            val chipsR = ArrayList<TextView>()
            for (vr in valR) chipsR.add(TripLayouts.createFilterChip(this, labelR[valR.indexOf(vr)].toString(), savedRegion == vr) { savedRegion = vr; render?.invoke() })
            addChipRow(box, this, translate("Wo"), chipsR)

            if (savedRegion == "km") {
                // The radius row only appears while "km" is the chosen region.
                val chipsK = ArrayList<TextView>()
                for (km in intArrayOf(10, 50, 100, 200, 500)) chipsK.add(TripLayouts.createFilterChip(this, translate("{0} km", km), savedKm == km) { savedKm = km; render?.invoke() })
                addChipRow(box, this, translate("Umkreis"), chipsK)
            }
            if (sel != null && editCustom) {
                val tabs = LinkedHashMap<String, String>()
                tabs[""] = translate("Ganz " + sel.name)
                tabs["stadt"] = translate("Umkreis")
                val ca = sel.continent
                // Tab order is the whole country, the radius, other countries on the same
                // continent, then every remaining country. The containsKey check keeps the second
                // pass from adding duplicates.
                for (entry in continentOf.entries) if (entry.key != sel.code && continentOf[entry.key] == ca) { val k = entry.key; tabs[k] = CC_NAMES.getOrDefault(k, k) }
                for (entry in continentOf.entries) if (continentOf[entry.key] != ca && !tabs.containsKey(entry.key)) { val k = entry.key; tabs[k] = CC_NAMES.getOrDefault(k, k) }
                val chipsTabs = ArrayList<TextView>()
                for (entry2 in tabs.entries) { val (k, v) = entry2
                    // Picking a country tab stores its code in savedKat and sets the region to
                    // "welt". The whole-country and radius tabs clear savedKat. The radius tab
                    // stays highlighted for both "stadt" and "km".
                    chipsTabs.add(TripLayouts.createFilterChip(this, v, if (k == "") (savedRegion == "land") else { if (k == "stadt") (savedRegion == "stadt" || savedRegion == "km") else savedKat == k }) {
                        if (k == "") {
                            savedRegion = "land"
                            savedKat = ""
                        } else if (k == "stadt") {
                            savedRegion = "stadt"
                            savedKat = ""
                        }
                        else {
                            savedKat = k
                            savedRegion = "welt"
                        }
                        render?.invoke()
                    })
                }
                // The category list that follows depends on savedKat. A two-letter code (a country
                // tab) or a "grp:" prefix filters by art or group, an attribute key filters by
                // that attribute, and otherwise art picks a group.
                addChipRow(box, this, translate("Land"), chipsTabs)
            }
            val list =
                if (savedKat.length == 2) arrMatchers.filter { entry ->
                    if (savedArt == "allg") entry.category.group == "festival" else EventMatcher.matchesAttr(entry, EventMatcher.arrAttrOf(savedArt))
                }
                else if (EventCat.isAttr(savedKat)) arrMatchers.filter { entry -> EventMatcher.matchesAttr(entry, EventMatcher.arrAttrOf(savedKat)) }
                else if (savedKat.startsWith("grp:")) arrMatchers.filter { entry ->
                    if (savedArt == "allg") entry.category.group == "festival" else entry.category.group == savedKat.substring(4)
                }
                else when (savedArt) {
                    "allg" -> arrMatchers.filter { entry -> entry.category.group == "festival" }
                    "bars" -> arrMatchers.filter { entry -> entry.category.group == "uhren" }
                    "kino" -> arrMatchers.filter { entry -> entry.category.group == "kino" }
                    "hotels" -> arrMatchers.filter { entry -> entry.category.group == "safespaces" }
                    else -> arrMatchers.filter { entry -> entry.category.group == "gruppen" }
                }
            val chipsCat = ArrayList<TextView>()
            chipsCat.add(TripLayouts.createFilterChip(this, translate("Alle"), savedKat == "") { savedKat = ""; render?.invoke() })
            for (mt in list) { val k = mt.category.key; chipsCat.add(TripLayouts.createFilterChip(this, catLabel(mt.category, sel?.code), savedKat == k) { savedKat = k; render?.invoke() }) }
            addChipRow(box, this, translate("Kategorie"), chipsCat)

            if (savedStar) {
                // With the star option, the sort row is replaced by a fixed note.
                box.addView(TripLayouts.createTextView(this, translate("Immer dort, wo ein Stern einen Chat hat."), 12f, palette().mutedColor, true), TripLayouts.makeLayoutParams(this, left = 22, top = 10))
            } else {
                val labelS = arrayOf<CharSequence>(translate("📅 Nach Datum"), translate("📍 Nach Entfernung"), translate("🔤 Nach Name"))
                val valS = arrayOf<String>("artdatum", "km", "name")
                val chipsS = ArrayList<TextView>()
                for (vs in valS) chipsS.add(TripLayouts.createFilterChip(this, labelS[valS.indexOf(vs)].toString(), savedSort == vs) { savedSort = vs; render?.invoke() })
                addChipRow(box, this, translate("Sortieren"), chipsS)
            }
        }
        render()

        // The buttons get null listeners here and real ones once the dialog is shown. This keeps a
        // click from dismissing automatically, so failed validation can leave the dialog open.
        val dlg = AlertDialog.Builder(this).setTitle(translate(if (editCustom) "🔖 Eigener Filter" else "\u2699\uFE0F Filter")).setView(root)
        .setPositiveButton(translate(if (editCustom) "Speichern" else "Anwenden"), null).setNegativeButton(translate("Abbrechen"), null).also {
            if (!editCustom) it.setNeutralButton(translate("Zurücksetzen"), null)
        }.create()
        dlg.setOnShowListener {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // A custom filter needs a category and a non-blank name. Otherwise a toast is
                // shown and the dialog stays open.
                if (editCustom && savedKat == "") { Toast.makeText(this, translate("Erst eine Kategorie wählen."), Toast.LENGTH_SHORT).show() }
                else if (editCustom && nameEdit.text.toString().trim().isEmpty()) { Toast.makeText(this, translate("Bitte einen Namen angeben."), Toast.LENGTH_SHORT).show() }
                else {
                    // Art and star are written back unchanged, since no chip edits them. For a
                    // custom filter, saveCustomFilter runs while the editor chain is built, and
                    // its result becomes the selected index. Otherwise the index is -1.
                    getPrefs().edit()
                        .putString("evArt", savedArt)
                        .putBoolean("evSortKm", true)
                        .putInt("evZeit", savedZeit)
                        .putString("evRegion", savedRegion)
                        .putInt("evKm", savedKm)
                        .putString("evKat", savedKat)
                        .putString("evSort", savedSort)
                        .putBoolean("evStar", savedStar)
                        .putInt("selectedFilterIdx", if (editCustom) saveCustomFilter(nameEdit.text.toString().trim(), filter) else -1)
                        .apply()
                    Toast.makeText(this, translate(if (editCustom) "✓ Gespeichert" else "✓ Filter angewendet"), Toast.LENGTH_SHORT).show()
                    dlg.dismiss()
                    TripLayouts.reloadEvents(this, null)
                }
            }
            // Reset writes defaults straight to preferences without touching the chips. evKm and
            // selectedFilterIdx are left as they were.
            if (!editCustom) dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
                getPrefs().edit()
                    .putString("evArt", "allg")
                    .putInt("evZeit", 0)
                    .putString("evRegion", regionKey())
                    .putString("evKat", "")
                    .putString("evSort", "km")
                    .putBoolean("evStar", false)
                    .apply()
                Toast.makeText(this, translate("✓ Filter zurückgesetzt"), Toast.LENGTH_SHORT).show()
                dlg.dismiss()
                TripLayouts.reloadEvents(this, null)
            }
        }
        dlg.show()
    }

    fun HostActivity.sortLabel(sort: String): String {
        // "artdatum" and any unknown value fall back to the date label.
        return when(sort) {"km"->translate("📍 Nach Entfernung"); "name"->translate("🔤 Nach Name"); "chat"->translate("💬 Aktive Chats zuerst"); else->translate("📅 Nach Datum")}
    }

    fun HostActivity.timeLabel(days: Int): String {
        return when (days) {
            -3 -> translate("Morgen")
            -2 -> translate("Dieses Wochenende")
            -1 -> translate("Heute")
            7 -> translate("Nächste 7 Tage")
            30 -> translate("Nächste 30 Tage")
            92 -> translate("Nächste 3 Monate")
            else -> translate("Alle Termine")
        }
    }

    /**
     * Returns true if the key was stamped within the last 24 h (86 400 000 ms). Otherwise it
     * stamps now and returns false. The stamp is not refreshed on true, so the window counts from
     * the first false call.
     */
    fun isRecentlySeen(context: Context, key: String): Boolean {
        val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val seen = prefs.getLong("arrSeen_" + key, 0)
        if (now - seen < 86_400_000) return true
        prefs.edit().putLong("arrSeen_" + key, now).apply()
        return false
    }

    /**
     * artPinned is cleared along with the art change, and the list is reloaded right away.
     */
    fun HostActivity.selectArt(art: String) {
        eventArt = art
        artPinned = false
        // Die Kategorie gilt nur für Feste weiter.
        if (art != "fest") getPrefs().edit().putString("evKat", "").apply()
        TripLayouts.reloadEvents(this, null)
    }

    fun updateWidgetsAsync(ctx: Context) {
        // If widget ids cannot be read, that counts as having no widgets, so no thread is started.
        val mgr = AppWidgetManager.getInstance(ctx) ?: return
        var ids: IntArray? = null
        try { ids = mgr.getAppWidgetIds(ComponentName(ctx, EventsWidget::class.java)) } catch (e: Exception) {}
        if (ids == null || ids.isEmpty()) return
        // The job runs on a plain new thread, so the caller does not wait for it.
        Thread(TripJob(ctx, mgr, ids, 2)).start()
    }

    fun updateWidgetsNow(context: Context) {
        val mgr = AppWidgetManager.getInstance(context) ?: return
        var ids: IntArray? = null
        try { ids = mgr.getAppWidgetIds(ComponentName(context, EventsWidget::class.java)) } catch (e: Exception) {}
        if (ids == null || ids.isEmpty()) return
        // Runs on the calling thread with the application context. Any Throwable is swallowed so
        // the caller is never affected.
        try { renderWidgets(context.applicationContext, mgr, ids) } catch (e: Throwable) {}
    }
}
