/*
 * Helpers for the host activity and the events home-screen widget. They toggle arrival
 * notifications behind a runtime permission check, filter and render event lists, format delay
 * text, post form data over HTTP, and refresh the widget from stored preferences. addEventsSection
 * narrows the dataset's events to one country and the trip dates, then hands them to addEventRows,
 * which builds one column with buttons per event. updateEventWidget reads location, radius, stars
 * and hidden categories from SharedPreferences, splits events into starred and nearby lists, and
 * fills three text slots. The object also holds three mutable cache fields that callers can share
 * across threads.
 */
package app.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RemoteViews
import m.n_2
import uk.brivoto.reiseapps.AppStart
import uk.brivoto.reiseapps.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.roundToInt

object EventUtils {

    /**
     * These fields are shared process-wide through the object; cachedFlag and cacheTimeMillis are
     * volatile, so a write on one thread is visible to readers on others, while cachedLabel has no
     * such visibility guarantee.
     */
    @JvmField var cachedLabel: String? = null
    @JvmField @Volatile var cachedFlag: Boolean? = null
    @JvmField @Volatile var cacheTimeMillis = 0L

    // --- Notifications ------------------------------------------------------

    fun setArrivalNotifications(j1: HostActivity, z: Boolean) {
        // The choice is saved before the permission check, so it is stored even when the method
        // returns early to ask for permission.
        j1.prefs().edit().putBoolean("arrivalOn", z).apply()
        // On API 33 and later, posting notifications needs a runtime grant; enabling without it
        // only requests the permission and returns, skipping scheduling, the toast and the home
        // refresh.
        if (z && Build.VERSION.SDK_INT >= 33 &&
            j1.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            j1.requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 12)
            return
        }
        // Scheduling runs for both on and off, while the confirmation toast appears only when
        // turning on.
        scheduleArrivalJob(j1)
        if (z) showToast(j1, translate("Hinweis beim Ankommen ist an."))
        // Posting to uiHandler runs showHome after this call returns, on that handler's thread.
        j1.uiHandler.post { j1.showHome() }
    }

    /**
     * An entry counts as active only when it has a URL and either has no note or is pinned.
     */
    fun isActiveEvent(j1: HostActivity, g: AppEntry): Boolean =
        g.url != null && (g.note == null || g.pinned)

    // --- Event filtering ----------------------------------------------------

    fun showFilteredEvents(holder: n_2, events: List<AppEntry>, view: ListView, j1: HostActivity, s1: String) {
        // A query that normalizes to empty keeps the whole list. Otherwise names are matched in
        // normalized form, while notes are matched against the trimmed, lower-cased raw query.
        val normName = AppDataStore.normalizeName(s1)
        val filtered = if (normName.length == 0) events else events.filter {
            AppDataStore.normalizeName(it.name).contains(normName) ||
                (it.note ?: "").contains(s1.trim().lowercase(Locale.ROOT))
        }
        // holder.b gets the same filtered list, in the same order as the adapter rows built below.
        holder.b = filtered
        // Each row is the name, two spaces, then the nameKeys entry for the event's key, or
        // nothing if there is none.
        view.adapter = ArrayAdapter(
            j1,
            android.R.layout.simple_list_item_1,
            filtered.map { it.name + "  " + (j1.nameKeys[AppDataStore.keyFor(it)] ?: "") },
        )
    }

    /** Events section listing the country's events that fall within the trip dates. */
    fun addEventsSection(
        j1: HostActivity, layout: LinearLayout, trip: Trip, y1: Country, from: String, to: String,
    ) {
        // Without a start date nothing is added; a missing end date is treated as a one-day trip
        // ending on the start date.
        if (from.isBlank()) return
        val toDateStr = if (to.isBlank()) from else to
        val includeGenerated = EventHelpers.showAll(j1)
        val allEvents = EventMatcher.eventsOf(j1.dataset().events)

        // Generated events of the country are always kept; others are kept only when
        // EventHelpers.showAll is true.
        val matching = allEvents.filter {
            it.countryCode == y1.code && (it.generated || includeGenerated)
        }

        val tripEvents = matching.filter { p ->
            if (p.start.isNotEmpty()) {
                // Dated events use an overlap test on date strings. A missing end counts as the
                // start, so the event is kept when it starts no later than the trip ends and ends
                // no earlier than the trip starts.
                val maxEnd = if (p.end.isNotEmpty()) p.end else p.start
                p.start <= toDateStr && maxEnd >= from
            } else {
                // Undated events are compared on the first seven characters of their start date,
                // so any month that overlaps the trip's months matches.
                from.take(7) <= EventMatcher.startDate(p).take(7) &&
                    EventMatcher.startDate(p).take(7) <= toDateStr.take(7)
            }
        }
        // No card is built when nothing matches.
        if (tripEvents.isEmpty()) return

        val card = TripLayouts.createCardLayout(j1, 20f)
        card.setPadding(0, TripLayouts.dpToPx(j1, 10), 0, TripLayouts.dpToPx(j1, 10))
        // The title is chosen by priority: any generated event wins, then any festival, otherwise
        // the pride title.
        val title = when {
            tripEvents.any { it.generated } -> translate("🎉 Events während der Reise")
            tripEvents.any { EventMatcher.isFestival(it) } -> translate("🎉 Pride & Festivals während der Reise")
            else -> translate("🏳️‍🌈 Pride während der Reise")
        }
        card.addView(TripLayouts.createTextView(j1, title, 15f, j1.theme().surface, true),
            TripLayouts.makeLayoutParams(j1, left = 16, right = 16, bottom = 4))
        // Passing false keeps the rows to the city only, with no country name appended.
        addEventRows(j1, card, tripEvents, false)
        
        val hint = TripLayouts.createTextView(j1,
            translate("Termine von den Webseiten der Veranstalter, ohne Gewähr. Tippen öffnet die Webseite."),
            11f, j1.theme().surfaceVariant, false)
        card.addView(hint, TripLayouts.makeLayoutParams(j1, left = 16, top = 6, right = 16))
        layout.addView(card, TripLayouts.makeLayoutParams(j1, left = 14, right = 14, bottom = 10))
    }

    // --- Status / utilities -------------------------------------------------

    fun describeDelay(d: Double, s1: String?): String {
        // The value is rounded first, and anything within five minutes either way counts as on
        // time; for example, 4.6 rounds to 5 and is on time.
        val rounded = d.roundToInt()
        val absVal = Math.abs(rounded)
        val statusText = when {
            absVal <= 5 -> translate("pünktlich")
            // From 90 minutes on, the text splits into hours and minutes; 95 gives 1 and 35, while
            // 89.6 rounds to 90 and gives 1 and 30.
            rounded > 0 -> if (rounded >= 90) {
                val p2 = rounded / 60; val m2 = rounded % 60
                translate("etwa {0} Std. {1} Min. später als geplant", p2, m2)
            } else {
                translate("etwa {0} Min. später als geplant", rounded)
            }
            else -> translate("etwa {0} Min. früher als geplant", -rounded)
        }
        // An optional prefix is joined to the status with a middle dot.
        return if (s1 != null) s1 + " · " + statusText else statusText
    }

    @Throws(IOException::class)
    fun postForm(url: String, body: String, list: MutableList<HttpURLConnection>): String {
        val httpURLConnection = URL(url).openConnection() as HttpURLConnection
        // The connection is added to the caller's list before any I/O, so the caller holds it
        // while the request runs; it is never removed here.
        list.add(httpURLConnection)
        try {
            httpURLConnection.requestMethod = "POST"
            // The connect timeout is 15 seconds and the read timeout is 50 seconds, both in
            // milliseconds.
            httpURLConnection.connectTimeout = 15_000
            httpURLConnection.readTimeout = 50_000
            httpURLConnection.doOutput = true
            httpURLConnection.setRequestProperty("User-Agent", "TravelApp/1.0 (Android; +https://travelapp.example)")
            httpURLConnection.setRequestProperty("Accept", "application/json")
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            // The whole body is sent as one URL-encoded form field named data; use closes the
            // stream before the response code is read.
            httpURLConnection.outputStream.use {
                val data = "data=" + URLEncoder.encode(body, "UTF-8")
                it.write(data.toByteArray(Charsets.UTF_8))
            }
            val code = httpURLConnection.responseCode
            // 429 and 504 become ServerBusyException; any other non-200 code becomes IOException
            // carrying the code. The finally block disconnects on every path.
            if (code == 429 || code == 504) throw ServerBusyException("Server ausgelastet")
            if (code != 200) throw IOException("HTTP $code")
            return httpURLConnection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            httpURLConnection.disconnect()
        }
    }

    // --- Events home-screen widget (starred and nearby events) -------------

    fun updateEventWidget(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val ds = EventLoader.load(context)
        val prefs = context.getSharedPreferences("app", 0)
        // Only the latitude key decides whether a location is known; the radius falls back to 100
        // km when the stored value is zero or negative.
        val hasLoc = prefs.contains("evNotifyLat")
        val locLat = prefs.getFloat("evNotifyLat", 0f).toDouble()
        val locLon = prefs.getFloat("evNotifyLon", 0f).toDouble()
        val radius = prefs.getInt("evNotifyKm", 0).let { if (it > 0) it else 100 }
        // Day keys are compared as strings; limit marks 14 days from today.
        val today = EventMatcher.dayKey(0)
        val tomorrow = EventMatcher.dayKey(1)
        val limit = EventMatcher.dayKey(14)
        val stars = prefs.getStringSet("evStars", emptySet())!!
        // If hiddenCats was never saved, lgbtq is hidden by default; a saved empty set hides
        // nothing.
        val hidden = if (prefs.contains("hiddenCats")) 
            prefs.getStringSet("hiddenCats", emptySet()) ?: emptySet() else setOf("lgbtq")
        val hideLgbtq = hidden.contains("lgbtq")
        val starred = ArrayList<Pair<String, String>>()
        val nearby = ArrayList<Pair<String, String>>()
        for (p in ds.events) {
            var nextStart: String?
            if (p.days.isNotEmpty()) {
                // Events with an explicit day list use their first day on or after today and are
                // skipped when every day is past.
                nextStart = p.days.firstOrNull { it >= today }
                if (nextStart == null) continue
            } else {
                // For a range, undated or ended events are skipped, and an event already running
                // gets today as its next start.
                val start = p.start
                if (start.isEmpty()) continue
                val end = if (p.end.isEmpty()) start else p.end
                if (end < today) continue
                nextStart = if (start > today) start else today
            }
            // Stars are keyed as name|countryCode|start, so a changed start date no longer matches
            // an earlier star.
            val isStarred = stars.contains("${p.name}|${p.countryCode}|${p.start}")
            // When lgbtq is hidden, unstarred events that are not generated are dropped.
            if (!isStarred && !p.generated && hideLgbtq) continue
            // -1 marks an unknown distance, either because no location is stored or because the
            // event sits at 0,0; otherwise the metres from distanceBetween are turned into
            // kilometres.
            val distance = if (!hasLoc || p.lat == 0.0 && p.lon == 0.0) -1.0 else run {
                val dist = FloatArray(1)
                Location.distanceBetween(locLat, locLon, p.lat, p.lon, dist)
                dist[0] / 1000.0
            }
            // Starred events are always shown; others only when nearby and within the next 14 days
            if (!isStarred && (distance < 0 || distance > radius || nextStart > limit)) continue
            // Other days show as day.month taken from characters 8–10 and 5–7, so nextStart needs
            // at least ten characters.
            val whenStr = when (nextStart) {
                today -> translate("Heute"); tomorrow -> translate("Morgen")
                else -> "${nextStart.substring(8, 10)}.${nextStart.substring(5, 7)}."
            }
            // The prefix is a star for starred events and empty otherwise.
            val row = ArrayList<String>().also { if (isStarred) it.add("⭐ ") }.joinToString("")
            val title = row + whenStr + " · " + p.name + " · " + p.city
            (if (isStarred) starred else nearby).add(nextStart to title)
        }
        // Starred rows come first, then nearby rows, each sorted by next date; only the first
        // three fill the widget slots.
        val rows = starred.sortedBy { it.first } + nearby.sortedBy { it.first }
        val rv = RemoteViews(context.packageName, R.layout.widget_events)
        rv.setTextViewText(R.id.we_title, "🎉 " + translate("Termine in deiner Nähe"))
        listOf(R.id.we_1, R.id.we_2, R.id.we_3).forEachIndexed { i, id ->
            rv.setTextViewText(id, rows.getOrNull(i)?.second ?: "")
        }
        // With no rows, the first slot explains the reason: nothing is nearby when a location is
        // stored, otherwise the user is asked to open the Events tab once.
        if (rows.isEmpty()) rv.setTextViewText(R.id.we_1,
            if (hasLoc) translate("In den nächsten 14 Tagen nichts in deiner Nähe.")
            else translate("Öffne einmal den Tab Events, damit das Widget deinen Ort kennt."))
        // Tapping the widget opens AppStart; FLAG_IMMUTABLE is needed because API 31 and later
        // require a mutability flag on PendingIntents.
        val intent = Intent(context, AppStart::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        rv.setOnClickPendingIntent(R.id.we_root,
            PendingIntent.getActivity(context, 4713, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        manager.updateAppWidget(ids, rv)
    }

    // --- My location --------------------------------------------------------

    fun requestLocation(j1: HostActivity, z: Boolean) {
        // With z true no toasts are shown here, and the flag is passed on to the callback.
        val lm = j1.getSystemService(LocationManager::class.java) ?: return
        val bestProvider = getBestLocationProvider(j1, lm)
        if (bestProvider == null) {
            if (!z) showToast(j1, translate("Standort ist ausgeschaltet."))
            return
        }
        if (!z) showToast(j1, translate("Ermittle Standort …"))
        requestCurrentLocation(j1, lm, bestProvider, LocationResultCallback(j1, z))
    }

    fun addEventRows(
        j1: HostActivity, layout: LinearLayout, list: List<PrideEvent>, z: Boolean,
    ) {
        for (p in list) {
            val container = TripLayouts.createColumn(j1).apply {
                setPadding(TripLayouts.dpToPx(j1, 16), TripLayouts.dpToPx(j1, 7),
                           TripLayouts.dpToPx(j1, 16), TripLayouts.dpToPx(j1, 7))
            }
            
            // Labels starting with 🟢 get one colour, and all other labels get another.
            val labelStr = EventMatcher.label(p)
            if (labelStr.isNotEmpty()) {
                val labelColor = if (labelStr.startsWith("🟢")) 0xFF1E8E3E.toInt() else 0xFFB45309.toInt()
                container.addView(TripLayouts.createTextView(j1, labelStr, 12f, labelColor, true),
                    TripLayouts.makeLayoutParams(j1, bottom = 2))
            }
            if (EventMatcher.isFestival(p)) {
                container.addView(TripLayouts.createTextView(j1, EventMatcher.festivalText(p), 12f, j1.theme().onPrimary, true),
                    TripLayouts.makeLayoutParams(j1, bottom = 2))
            }
            container.addView(TripLayouts.createTextView(j1, p.name, 15f, j1.theme().surface, true))
            
            // When z is true, the country's name is appended, falling back to the code if no
            // country matches.
            var city = p.city
            if (z) {
                // Prefer the country's display name over its code
                val country = j1.dataset().countries.firstOrNull { it.code == p.countryCode }
                city = city + " · " + (country?.name ?: p.countryCode)
            }
            val meta = "📅 " + EventMatcher.formatDates(p) + "  ·  📍 " + city
            // Dated events get the onPrimary colour, while undated ones get the dimmer
            // surfaceVariant colour.
            container.addView(TripLayouts.createTextView(j1, meta, 13f,
                if (p.start.isNotEmpty()) j1.theme().onPrimary else j1.theme().surfaceVariant, false),
                TripLayouts.makeLayoutParams(j1, top = 2))
            
            val url = p.url
            // Only http or https URLs make the whole column clickable and show the host without
            // its www prefix; otherwise a weighted blank view fills the space so the buttons still
            // line up on the right.
            val isWebPage = url.startsWith("https://") || url.startsWith("http://")
            val buttonRow = TripLayouts.createRow(j1).apply { gravity = Gravity.CENTER_VERTICAL }
            
            if (isWebPage) {
                val z1 = translate("Homepage")
                val host = Uri.parse(url).host ?: ""
                buttonRow.addView(
                    TripLayouts.createTextView(j1, "🌐 $z1: " + host.removePrefix("www."), 12f, j1.theme().onPrimary, false),
                    LinearLayout.LayoutParams(0, -2, 1f))
                container.isClickable = true
                container.setOnClickListener(RememberClickListener(j1, p, 4))
            } else {
                buttonRow.addView(View(j1), LinearLayout.LayoutParams(0, 1, 1f))
            }
            
            // Chat and star both use ActionClickListener and differ only by the integer passed in.
            val chatButton = ButtonFactory.createButton(j1, translate("💬 Chat"), false, ActionClickListener(j1, p, 0))
            chatButton.contentDescription = translate("Chatraum zu {0}", p.name)
            buttonRow.addView(chatButton, TripLayouts.makeLayoutParams(j1, width = -2, left = 8))
            
            // The star appears only for dated events; containsEntry decides whether it is drawn
            // filled and which accessibility text it gets.
            if (p.start.isNotEmpty()) {
                val isFav = containsEntry(j1, p)
                val starButton = ButtonFactory.createButton(j1, if (isFav) "★" else "☆", isFav, ActionClickListener(j1, p, 1))
                starButton.contentDescription = if (isFav) translate("Nicht mehr merken") else translate("Merken")
                buttonRow.addView(starButton, TripLayouts.makeLayoutParams(j1, width = -2, left = 8))
            }
            
            container.addView(buttonRow, TripLayouts.makeLayoutParams(j1, top = 4))
            layout.addView(container)
        }
    }
}
