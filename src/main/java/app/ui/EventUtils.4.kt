/*
 * Collects helpers for trip and event screens, background reminders and small utilities.
 * checkEventNotifications reads the "app" preferences, the starred keys and the loaded events,
 * posts reminders and records which ones were sent. scheduleEventNotifyJob and scheduleArrivalJob
 * register or cancel the periodic JobScheduler jobs behind this work. setEventNotifyKm stores a
 * new radius and re-runs that scheduling, so the job stops once the radius is zero and nothing is
 * starred. The remaining functions build dialogs and rows, cache the launcher package list,
 * compute distances and rewrite one section of a shared JSON file under a common lock.
 */
package app.ui

import android.Manifest
import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.widget.LinearLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import uk.brivoto.reiseapps.ArrivalJob
import uk.brivoto.reiseapps.EventNotifyJob

/**
 * Job id used both to schedule and to cancel the event reminder job, so both calls reach the same
 * job.
 */
private const val JOB_NOTIFY = 4712

/**
 * Preference key for the set of reminder ids already posted, each of the form "date|name|city".
 */
private const val KEY_EV_NOTIFY_DONE = "evNotifyDone"

/**
 * Job id of the arrival job, kept distinct from JOB_NOTIFY so the two periodic jobs never replace
 * each other.
 */
private const val JOB_ARRIVAL = 4711

/* ---------- Event-Erinnerungen für Merkliste + Vormerken-Suche (worker) ---------- */

fun checkEventNotifications(ctx: Context) {
    // Posts reminders for starred events and, when a radius is set, for events near the stored
    // position, on tomorrow's date, or today's date before noon.
    val prefs = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)
    // nearish: Umkreis in km für Hinweise auf Events in der Nähe (0 = aus)
    val nearish = prefs.getInt("evNotifyKm", 0)
    val starred = getStarredIds(ctx)

    // Nichts zu tun oder keine Erlaubnis für Benachrichtigungen: nur die Widgets auffrischen.
    if (nearish == 0 && starred.isEmpty() || Build.VERSION.SDK_INT >= 33 &&
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        updateWidgets(ctx)
        return
    }

    // Hinweise für Events von morgen; vor 12 Uhr auch für Events von heute.
    val nLat = prefs.getFloat("evNotifyLat", 0f).toDouble()
    val nLon = prefs.getFloat("evNotifyLon", 0f).toDouble()
    // The ids written below begin with these date strings, so pruning and the past-date checks
    // compare against them as plain strings.
    val todayD = EventMatcher.dateString(0)
    val tomorrowD = EventMatcher.dateString(1)
    // Hours 0 to 11 count as morning; only then is an event running today (but not tomorrow)
    // announced.
    val isMorning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12

    val rawSet = prefs.getStringSet(KEY_EV_NOTIFY_DONE, emptySet())!!
    // Drops ids dated before today so the set does not grow forever; entries shorter than ten
    // characters are discarded as well.
    val notified = LinkedHashSet(rawSet.filter { it.length >= 10 && it.take(10) >= todayD })

    val events = EventRepository.load(ctx).events
    // For each starred event, records its last entry in days, else its end, else its start; this
    // decides whether a star with a past date is still kept.
    val startDateByKey = HashMap<String, String>().also { map ->
        events.forEach { e -> if (keyOf(e) in starred) map[keyOf(e)] = e.days.lastOrNull() ?: e.end.ifEmpty { e.start } }
    }
    val validStars = HashSet<String>()
    for (sk in starred) {
        // The text after the last "|" is read as the star's date; a key without "|" is tested as a
        // whole.
        val ds = sk.lastIndexOf("|").let { if (it == -1) sk else sk.substring(it + 1) }
        val isDate = ds.length == 10 && ds[4] == '-' && ds[7] == '-'
        // Keys without a date in this form, or dated today or later, are always kept.
        if (!isDate || ds >= todayD) { validStars.add(sk); continue }
        val lastDay = startDateByKey[sk] ?: ""
        if (lastDay >= todayD) validStars.add(sk)
    }

    for (e in events) {
        if (keyOf(e) !in starred) continue
        val isTomorrow = EventMatcher.runsOn(e, tomorrowD)
        val isToday = !isTomorrow && isMorning && EventMatcher.runsOn(e, todayD)
        if (!isTomorrow && !isToday) continue
        val dateD = if (isTomorrow) tomorrowD else todayD
        val sid = "$dateD|${e.name}|${e.city}"
        // Skips an event already announced for this date, so runs every few hours do not repeat a
        // reminder.
        if (sid in notified) continue
        notified.add(sid)
        val body = if (isTomorrow) translate("Morgen in {0} \u2013 du hast dir den Termin gemerkt.", e.city)
        else translate("Heute in {0} \u2013 du hast dir den Termin gemerkt.", e.city)
        // The notification id falls in 5100 to 6099: a hash of -12345 gives -345, then 345, then
        // 5445.
        showNearbyEventNotification(ctx, abs(sid.hashCode() % 1000) + 5100, "\u2b50 ${e.name}", body)
    }
    // Writes the pruned stars back only when at least one was dropped.
    if (validStars.size != starred.size) prefs.edit().putStringSet("evStars", validStars).apply()
    updateWidgets(ctx)

    // Nearby hints need both a radius and a stored position; otherwise only the updated sent-set
    // is saved.
    if (nearish == 0 || !prefs.contains("evNotifyLat")) {
        prefs.edit().putStringSet(KEY_EV_NOTIFY_DONE, notified).apply()
        return
    }
    // If the hiddenCats key was never written, the default set is {"lgbtq"}.
    val nHide = if (prefs.contains("hiddenCats")) prefs.getStringSet("hiddenCats", emptySet()) ?: emptySet() else setOf("lgbtq")
    val nOnlyPride = "lgbtq" in nHide

    for (e in events) {
        // When "lgbtq" is among the hidden categories, only events with the generated flag set are
        // considered here.
        if (!e.generated && nOnlyPride) continue
        val isTomorrow = EventMatcher.runsOn(e, tomorrowD)
        val isToday = !isTomorrow && isMorning && EventMatcher.runsOn(e, todayD)
        if (!isTomorrow && !isToday) continue
        val r = FloatArray(1)
        Location.distanceBetween(nLat, nLon, e.lat, e.lon, r)
        val km = r[0] / 1000.0
        // Example: 12500 m gives 12.5 km, which is skipped for a radius of 10 but kept for 15.
        if (km > nearish) continue
        val dateD = if (isTomorrow) tomorrowD else todayD
        val sid = "$dateD|${e.name}|${e.city}"
        // Shares the sent-set with the starred loop above, so a starred event that is also nearby
        // is announced only once per date.
        if (sid in notified) continue
        notified.add(sid)
        // Below 10 km a fixed phrase replaces the number; 12.5 km is rounded by Math.round to "13
        // km".
        val distStr = if (km < 10) translate("unter 10 km") else "${Math.round(km)} km"
        val body = if (isTomorrow) translate("Beginnt morgen in {0}, {1} von dir.", e.city, distStr)
        else translate("Beginnt heute in {0}, {1} von dir.", e.city, distStr)
        val catLabel = if (EventMatcher.hasCategory(e)) EventMatcher.categoryLabel(e)
        else "\ud83c\udff3\ufe0f\u200d\ud83c\udf08 Pride & CSD"
        showNearbyEventNotification(ctx, abs(sid.hashCode() % 1000) + 5100,
            "$catLabel \u00b7 ${e.name}", body)
    }
    // Saves the sent-set once at the end, including the ids added by both loops.
    prefs.edit().putStringSet(KEY_EV_NOTIFY_DONE, notified).apply()
}

/** Eine Zeile je Feiertag: Datum und Name, bei Bedarf mit Landesnamen und Hinweis auf regionale Geltung. */
fun addHolidayRows(layout: LinearLayout, list: List<Holiday>, app: HostActivity) {
    for (d in list) {
        val row = TripLayouts.createRow(app)
        row.setPadding(TripLayouts.dp(app, 16), TripLayouts.dp(app, 3), TripLayouts.dp(app, 16), TripLayouts.dp(app, 3))
        var dateText = d.date
        try {
            // Reformats the yyyy-MM-dd date into a short weekday form in the app language; if
            // parsing fails, the raw date text is kept.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(dateText)!!
            dateText = SimpleDateFormat("EE, d.M.", AppLanguage.locale).format(date)
        } catch (e: Exception) {}
        val dateView = TripLayouts.createTextView(app, dateText, 13f, app.palette().accentColor, true)
        // Fixed 96 dp column for the date; -2 is WRAP_CONTENT for the height.
        row.addView(dateView, LinearLayout.LayoutParams(TripLayouts.dp(app, 96), -2))
        val hasLocalName = !d.localName.isBlank() && d.localName != d.name
        // In a non-empty language other than German only the local name is shown; otherwise the
        // name is followed by the local name in brackets.
        val name = if (hasLocalName && AppLanguage.language != "de" && AppLanguage.language != "") {
            d.localName
        } else if (hasLocalName) {
            "${d.name} (${d.localName})"
        } else {
            d.name
        }
        val suffix = if (d.regional) "  \u00b7 " + translate("nur regional") else ""
        row.addView(
            TripLayouts.createTextView(app, name + suffix, 14f, app.palette().textColor, false),
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        layout.addView(row)
    }
}

/** Paketnamen aller Apps mit Launcher-Eintrag; leer, wenn die Abfrage scheitert. */
fun getLauncherPackages(ctx: Context): Set<String> {
    return try {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ctx.packageManager.queryIntentActivities(intent, 0)
            .map { it.activityInfo.packageName }.toSet()
    } catch (e: Exception) {
        emptySet()
    }
}

/* ---------- Hinweis-Job ---------- */

fun scheduleEventNotifyJob(ctx: Context) {
    // Without a JobScheduler service nothing is scheduled or cancelled.
    val scheduler = ctx.getSystemService(JobScheduler::class.java) ?: return
    val prefs = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)
    // With no radius and no stars the job has nothing to do, so it is cancelled.
    if (prefs.getInt("evNotifyKm", 0) == 0 && getStarredIds(ctx).isEmpty()) {
        scheduler.cancel(JOB_NOTIFY); return
    }
    // An existing pending job is left as is, so repeated calls do not restart its period.
    if (scheduler.getPendingJob(JOB_NOTIFY) != null) return
    val job = JobInfo.Builder(JOB_NOTIFY, ComponentName(ctx, EventNotifyJob::class.java))
        .setPeriodic(6 * 3600_000L, 2 * 3600_000L)
        .setPersisted(true)
        .build()
    try { scheduler.schedule(job) } catch (_: Exception) {}
}

/** Ist der Tag im Land ein landesweiter Feiertag? */
fun isPublicHoliday(co: Country?, calendar: Calendar): Boolean {
    // Locale.ROOT keeps ASCII digits, and Calendar months start at 0, hence the +1, to match the
    // yyyy-MM-dd holiday dates.
    val date = String.format(
        Locale.ROOT, "%04d-%02d-%02d",
        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)
    )
    // A null country or missing holiday data means no holiday.
    val days = co?.holidays?.days ?: return false
    // Regional holidays do not count; only a nationwide entry for that exact date returns true.
    return days.any { it.date == date && !it.regional }
}

/* ---------- Ankunfts-Job ---------- */

fun scheduleArrivalJob(ctx: HostActivity) {
    val scheduler = ctx.getSystemService(JobScheduler::class.java) ?: return
    val prefs = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)
    // The job runs only while the option is on and notifications may be posted; losing the
    // permission cancels it on the next call.
    val on = prefs.getBoolean("arrivalOn", false) && hasNotificationPermission(ctx)
    val pending = scheduler.getPendingJob(JOB_ARRIVAL)
    if (!on) {
        if (pending != null) scheduler.cancel(JOB_ARRIVAL)
        return
    }
    if (pending != null) return
    val job = JobInfo.Builder(JOB_ARRIVAL, ComponentName(ctx, ArrivalJob::class.java))
        .setPeriodic(3 * 3600_000L, 3600_000L)
        .setPersisted(true)
        .build()
    try { scheduler.schedule(job) } catch (_: Exception) {}
}

@Volatile var cachedFlag: Boolean? = null
@Volatile var cachedTimestamp: Long? = null
@Volatile var cachedLongValue: Long = 0L
/**
 * Shared monitor for saveSharedJson, so two writers cannot interleave their read, change and write
 * of the file.
 */
val lock = Any()

fun isPackageInstalled(app: HostActivity, pkg: String?): Boolean {
    if (pkg == null) return false
    val now = System.currentTimeMillis()
    val cache = app.packageCache
    // Liste der Launcher-Apps höchstens alle 3 s neu abfragen.
    val snapshot: Set<String>? = if (cache == null || now - app.packageCacheTime > 3000) {
        var raw: Set<String>? = null
        try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            raw = app.packageManager.queryIntentActivities(intent, 0)
                .map { it.activityInfo.packageName }.toSet()
        } catch (e: Exception) {}
        // A failed query stores null, so the next call queries again instead of keeping an empty
        // list.
        app.packageCache = raw
        app.packageCacheTime = now
        raw
    } else cache
    return if (snapshot != null) pkg in snapshot
    else app.packageManager.getLaunchIntentForPackage(pkg) != null
}

/** Speichert einen Abschnitt in teilen-basis.json oder entfernt ihn (data == null). */
fun saveSharedJson(ctx: Context, section: String, data: JSONObject?) {
    synchronized(lock) {
        val file = File(ctx.noBackupFilesDir, "teilen-basis.json")
        // A missing or unparsable file starts from an empty object, so only this section survives
        // the write.
        val root = try { JSONObject(readFileText(file)) } catch (e: Exception) { JSONObject() }
        if (data == null) root.remove(section) else root.put(section, data)
        writeTextFile(file, root.toString())
    }
}

/** Großkreis-Entfernung zweier Punkte in km (Haversine). */
fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val toRad = Math.PI / 180.0
    val dLat = (lat2 - lat1) * toRad
    val dLon = (lon2 - lon1) * toRad
    // Haversine term a lies between 0 and 1; for two points one degree of latitude apart on one
    // meridian, a ≈ 7.6e-5 and the result is about 111.2 km.
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(lat1 * toRad) * cos(lat2 * toRad) * sin(dLon / 2) * sin(dLon / 2)
    // 6371.0 is the mean Earth radius in km, so the result is in km.
    return 2 * 6371.0 * asin(sqrt(a))
}

fun setEventNotifyKm(ctx: Context, km: Int) {
    ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("evNotifyKm", km).apply()
    // Re-runs scheduling so a radius of 0 with no stars cancels the job and a new radius starts
    // it.
    scheduleEventNotifyJob(ctx)
}

/* ---------- Webseite und Links ---------- */

fun openWebsite(app: HostActivity) {
    try {
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.websiteUrl(app))))
    } catch (e: ActivityNotFoundException) {
        // Only a missing browser is caught; it becomes a toast.
        showToast(app, translate("Kein Browser gefunden"))
    }
}

/** Fragt, für welches Handy die Links gelten sollen. */
fun showLinkDialog(app: HostActivity, co: Country, v2: Region) {
    data class Store(val key: String, val label: String)
    val stores = arrayOf(
        Store("play", "🤖  Android (Google Play)"),
        Store("ios", "🍎  iPhone (App Store)"),
        Store("huawei", "📱  Huawei (AppGallery)"),
    )
    AlertDialog.Builder(app)
        .setTitle(translate("Links für welches Handy?"))
        .setItems(stores.map { it.label }.toTypedArray()) { _, which ->
            app.openCustomTab(ApiClient.linksUrl(app, co.slug, v2.slug, stores[which].key), app.palette().bgColor)
        }
        .setNegativeButton(translate("Abbrechen"), null)
        .show()
}

/* ---------- Buchungen erkennen ---------- */

fun getBestLocationProvider(app: HostActivity, lm: LocationManager): String? {
    val sdk = Build.VERSION.SDK_INT
    // Order of preference: fused (API 31+), then network, then GPS; below API 31 GPS is never
    // returned.
    if (sdk >= 31 && lm.isProviderEnabled(LocationManager.FUSED_PROVIDER)) return LocationManager.FUSED_PROVIDER
    if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER
    if (sdk >= 31 && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER
    return null
}

/** Zeigt eine oder mehrere erkannte Buchungen zur Auswahl. */
fun showRecognizedBookings(recovered: List<PlanItem>, app: HostActivity, trip: Trip) {
    // No result shows a hint, one result opens the prefilled entry dialog, and several results
    // offer a checklist.
    if (recovered.isEmpty()) {
        showToast(app, translate("In der Buchung wurde nichts erkannt. Trag die Angaben bitte selbst ein."))
        return
    }
    if (recovered.size == 1) {
        TripLayouts.showEntryDialog(app, trip, null, recovered[0].kind, recovered[0])
        showToast(app, translate("Bitte die erkannten Angaben mit der Buchung vergleichen."))
        return
    }
    fun label(w: PlanItem): String {
        // Shows the booking number when present, else the title.
        val head = TripLayouts.kindIcon(w.kind) + " " + (if (w.number.isBlank()) w.title else w.number)
        val info = mutableListOf(head)
        // A destination without an origin is shown as "? → destination"; an origin alone is shown
        // by itself.
        if (!w.to.isBlank()) info.add((if (w.from.isBlank()) "?" else w.from) + " → " + w.to)
        else if (!w.from.isBlank()) info.add(w.from)
        if (!w.start.isBlank()) {
            // The first ten characters are formatted as the date; if at least 16 characters are
            // present, characters 11 to 15 are shown as the time, e.g. "HH:mm".
            info.add(HolidayStore.formatDate(w.start.take(10)) + if (w.start.length >= 16) " " + w.start.substring(11, 16) else "")
        }
        if (w.end.length >= 16) info.add(translate("Ankunft {0}", w.end.substring(11, 16)))
        return info.joinToString(" · ")
    }
    val labels = recovered.map { label(it) }.toTypedArray()
    // All entries start checked; the listener keeps this array in step with the dialog.
    val checked = BooleanArray(recovered.size) { true }
    AlertDialog.Builder(app)
        .setTitle(translate("Gefunden: {0} Einträge", recovered.size))
        .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
        .setPositiveButton(translate("Übernehmen")) { _, _ ->
            var added = 0
            for (i in recovered.indices) if (checked[i]) {
                trip.items.add(recovered[i]); added++
            }
            // Saves and touches the trip only when at least one entry was added.
            if (added > 0) {
                trip.touch()
                app.saveTrips()
            }
        }
        .setNegativeButton(translate("Abbrechen"), null)
        .show()
}

/** Sucht den Ortsnamen zur Position; bei englischer Sprache nicht. */
fun reverseGeocodeLocation(app: HostActivity, location: Location, input: String?) {
    // When the device language is English no lookup runs and the input is left unchanged.
    if (Locale.getDefault().language == "en") return

    // The input handle is passed through to applyAddress, which receives the result.
    reverseGeocode(app, location, Locale.getDefault(), { address ->
        app.applyAddress(input, address)
    })
}

/** Ersetzt den Inhalt des Layouts durch einen einzelnen Text. */
fun setLayoutText(layout: LinearLayout, s: String, app: HostActivity) {
    // Clears the layout first, so the text replaces any earlier rows.
    layout.removeAllViews()
    layout.addView(
        TripLayouts.createTextView(app, s, 14f, app.palette().accentColor, false),
        TripLayouts.makeLayoutParams(app, 0, 0, 0, 6, 0, 6, 23)
    )
}

/** Liste der Apps als JSON-Array. */
fun toJsonArray(list: List<AppEntry>): JSONArray {
    val arr = JSONArray()
    list.forEach { app ->
        arr.put(JSONObject().put("name", app.name).put("cat", app.category)
            .put("use", app.usage).put("mine", app.mine).put("ess", app.essential)
            .apply { if (app.packageName != null) put("pkg", app.packageName) })
    }
    return arr
}

/** Vergleicht zwei Werte über ihre JSON-Textform. */
fun equalsAsString(a: Any?, b: Any?): Boolean = toJson(a) == toJson(b)
