package uk.brivoto.reiseapps

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale

// Arrival & trip awareness. Every ~3 hours a job reads the country of the
// currently registered mobile network and compares it with the known trips:
//  · Reminder a few days before a recorded trip if important apps are missing
//  · "Welcome!" once per country the phone is in — listing what's missing
//    of the important apps.
// With the optional city notices and BACKGROUND_LOCATION, the last known
// position is read as well; after each move of more than 20 km it is
// reverse-geocoded and matched against the known cities of the country,
// so a city gets its own welcome notice — each place at most once a day.
object Arrival {
    const val PREF_ON = "arrivalOn"
    const val PREF_CITIES = "arrivalCities"   // city-level notices
    const val EXTRA_COUNTRY = "arrival_country"
    const val EXTRA_CITY = "arrival_city"
    const val EXTRA_TRIP = "arrival_trip"
    private const val PERIOD_MS = 3L * 60 * 60 * 1000
    private const val REPEAT_MS = 24L * 60 * 60 * 1000       // a welcome at most once a day
    private const val JOB_ID = 4711
    private const val CHANNEL = "arrival"

    fun enabled(ctx: Context) = Catalog.prefs(ctx).getBoolean(PREF_ON, false)
    fun citiesWanted(ctx: Context) = Catalog.prefs(ctx).getBoolean(PREF_CITIES, false)
    fun hasBgLocation(ctx: Context) =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED &&
        ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    private const val MOVE_M = 20_000f   // geocode again only after moving 20 km

    fun canNotify(ctx: Context) = Build.VERSION.SDK_INT < 33 ||
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    // Schedule the job — or cancel it — depending on the switch.
    fun schedule(ctx: Context) {
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        val wanted = enabled(ctx) && canNotify(ctx)
        val existing = js.getPendingJob(JOB_ID)
        if (!wanted) {
            if (existing != null) js.cancel(JOB_ID)
            return
        }
        // Scheduling the same id again would replace the pending job and restart its period, so an
        // existing job is left as it is.
        if (existing != null) return   // already scheduled — no timer reset
        val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, ArrivalJob::class.java))
            .setPeriodic(PERIOD_MS, 60 * 60 * 1000L)
            .setPersisted(true)
            .build()
        // A scheduling failure is ignored, which leaves the feature without a job until the next
        // call.
        try { js.schedule(job) } catch (_: Exception) { }
    }

    private fun channel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, t("Ankommen und Reisen"), NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = t("Hinweis, wenn du in einem neuen Land bist, und Erinnerung vor geplanten Reisen")
            }
        )
    }

    private fun notify(ctx: Context, id: Int, title: String, text: String, intent: Intent) {
        if (!canNotify(ctx)) return
        channel(ctx)
        intent.setClass(ctx, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        // Each notice id is also the request code, so every notice keeps its own PendingIntent;
        // reusing an id replaces that intent's extras.
        val pi = PendingIntent.getActivity(ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        (ctx.getSystemService(NotificationManager::class.java))?.notify(id, n)
    }

    // Called from the job: checks country, city and upcoming trips.
    fun run(ctx: Context) {
        val prefs = Catalog.prefs(ctx)
        if (!prefs.getBoolean(PREF_ON, false)) return
        var base: Dataset? = null                       // loaded only if needed
        // The dataset is loaded at most once per run, and only when a notice or a city match needs
        // it.
        fun ds() = base ?: DataRepo.load(ctx).also { base = it }
        Trips.load(ctx)
        val installed = lazy { Catalog.installed(ctx) }
        val hidden = Catalog.hiddenCats(prefs)

        val tm = ctx.getSystemService(TelephonyManager::class.java)
        var country = (tm?.networkCountryIso ?: "").uppercase(Locale.ROOT)
        // Anything but a two-letter code counts as unknown; a blank country skips the country and
        // city steps but not the trip reminders.
        if (country.length != 2) country = ""

        // City-level position only if city notices are on and background
        // location is granted; a geocoded country overrides the network one.
        var city: String? = null
        val wantCity = prefs.getBoolean(PREF_CITIES, false) && hasBgLocation(ctx)
        if (wantCity) {
            val loc = lastKnown(ctx)
            if (loc != null) {
                // 999 marks "no position stored yet", since a real latitude never exceeds 90.
                val pLat = prefs.getFloat("arrLat", 999f)
                val pLon = prefs.getFloat("arrLon", 999f)
                // The distance stays 0 when there is no stored position; the pLat check below then
                // forces a geocode.
                val moved = FloatArray(1).also {
                    if (pLat < 900f) Location.distanceBetween(pLat.toDouble(), pLon.toDouble(), loc.latitude, loc.longitude, it)
                }
                if (pLat > 900f || moved[0] > MOVE_M) {
                    val addr = geocode(ctx, loc)
                    // If geocoding fails, nothing is stored, so the next run tries again and this
                    // run keeps the network country.
                    if (addr?.countryCode != null) {
                        country = addr.countryCode.uppercase(Locale.ROOT)
                        city = cityOf(ds(), country, addr)
                        prefs.edit()
                            .putFloat("arrLat", loc.latitude.toFloat())
                            .putFloat("arrLon", loc.longitude.toFloat())
                            .putString("arrGeoCountry", country)
                            .putString("arrGeoCity", city)
                            .apply()
                    }
                } else {
                    // Within 20 km the cached geocode result is reused instead of geocoding again.
                    prefs.getString("arrGeoCountry", null)?.let { country = it }
                    city = prefs.getString("arrGeoCity", null)
                }
            }
        }
        if (country.isNotBlank()) {
            val home = prefs.getString("arrHome", null)
            val last = prefs.getString("arrLastCountry", null)
            if (home == null) {
                // First run: remember the home country, don't notify.
                prefs.edit()
                    .putString("arrHome", country)
                    .putString("arrLastCountry", country)
                    .putString("arrLastCity", city)
                    .apply()
            } else {
                val ed = prefs.edit()
                if (country != last) {
                    // Changed country: welcome notice unless back home.
                    ed.putString("arrLastCountry", country).putString("arrLastCity", null)
                    // Returning home updates the last country but shows nothing.
                    if (country != home) countryNotice(ctx, ds(), country, installed.value, hidden)
                } else {
                    // Same country: notice once for a newly reached city.
                    if (city != null && city != prefs.getString("arrLastCity", null)) {
                        ed.putString("arrLastCity", city)
                        cityNotice(ctx, ds(), country, city, installed.value, hidden)
                    }
                }
                if (city != null) ed.putString("arrLastCity", city)
                ed.apply()
            }
        }

        // Trip reminders: once 2–3 days before and once on the day before
        // or the day itself. Per-trip marker prevents repetition.
        for (trip in Trips.all()) {
            val days = trip.daysUntil() ?: continue
            val far = days in 2..3
            // Example: 3 days ahead is the early reminder, 1 day is the late one, and 5 days or a
            // past trip are skipped.
            if (!far && days !in 0..1) continue
            // A marker equal to start blocks both reminders, while "f:" plus start blocks only the
            // early one. Changing the start date therefore clears both.
            if (trip.reminded == trip.start ||
                (far && trip.reminded == "f:" + trip.start)) continue
            val entries = Catalog.tripEntries(ds(), trip, hidden)
            var missing = 0
            for ((e, _) in entries) {
                if (!Catalog.isDone(trip, e, installed.value)) missing++
            }
            // The marker is saved before the missing check, so a trip with nothing missing is
            // never checked again for that reminder.
            trip.reminded = if (far) "f:" + trip.start else trip.start
            trip.updated = System.currentTimeMillis()
            Trips.save(ctx)
            if (missing == 0) continue   // everything done — the marker suffices
            val c = ds().countries.firstOrNull { it.code == trip.code } ?: continue
            val dest = trip.city ?: c.name
            // Trip ids lie in 2000..6095, apart from country (1000..1255) and city (1500..1755)
            // notices. Two trips with the same low hash bits replace each other's notice.
            val id = 2000 + (trip.id.hashCode() and 0xFFF)
            val head = c.flag + " " + when {
                far -> t("In {0} Tagen geht es nach {1}", days, dest)
                days == 0 -> t("Heute geht es nach {0}", dest)
                else -> t("Morgen geht es nach {0}", dest)
            }
            val body = t(
                if (missing == 1)
                    "{0} wichtige App fehlt noch. Jetzt installieren, solange du WLAN hast."
                else
                    "{0} wichtige Apps fehlen noch. Jetzt installieren, solange du WLAN hast.",
                missing)
            notify(ctx, id, head, body, Intent().putExtra(EXTRA_TRIP, trip.id))
        }
    }

    // At most one notice per key every 24 h.
    private fun recently(ctx: Context, key: String): Boolean {
        val prefs = Catalog.prefs(ctx)
        val last = prefs.getLong("arrSeen_" + key, 0L)
        val now = System.currentTimeMillis()
        // The timestamp is written whenever this returns false, even if the caller then decides
        // not to notify, so the 24-hour window still begins.
        if (now - last < REPEAT_MS) return true
        prefs.edit().putLong("arrSeen_" + key, now).apply()
        return false
    }

    private fun countryNotice(
        ctx: Context, ds: Dataset, code: String,
        installed: Set<String>, hidden: Set<String>
    ) {
        val c = ds.countries.firstOrNull { it.code == code } ?: return
        if (recently(ctx, code)) return
        val all = Catalog.entriesFor(ds, c, null, hidden).first
        val imp = all.filter { (e, _) -> Catalog.important(e) }
        // An entry without a package can never be installed and always counts as missing.
        val missing = imp.filter { (e, _) -> e.pkg == null || e.pkg !in installed }
        // A trip to this country that isn't over is always a reason to show.
        val trip = Trips.all().firstOrNull { it.code == code && !it.isPast }
        if (missing.isEmpty() && trip == null) return
        val id = 1000 + (code.hashCode() and 0xFF)
        val title = c.flag + " " + t("Willkommen in {0}", c.name)
        val text = if (missing.isEmpty()) t("Alle wichtigen Apps sind schon da. Gute Reise!")
        else t("{0} von {1} wichtigen Apps fehlen noch: {2}",
            missing.size, imp.size, missing.take(3).joinToString(", ") { it.first.name } +
                if (missing.size > 3) " …" else "")
        notify(ctx, id, title, text,
            if (trip != null) Intent().putExtra(EXTRA_TRIP, trip.id)
            else Intent().putExtra(EXTRA_COUNTRY, code))
    }

    // Notice for a known city: its own apps, except those marked "no" or in
    // hidden categories — lists the missing ones.
    private fun cityNotice(
        ctx: Context, ds: Dataset, country: String, cityName: String,
        installed: Set<String>, hidden: Set<String>
    ) {
        val c = ds.countries.firstOrNull { it.code == country } ?: return
        val city = c.cities.firstOrNull { it.name == cityName } ?: return
        if (recently(ctx, "$country|$cityName")) return
        // Entries marked "no" count neither as available nor as missing.
        val entries = city.apps.filter { it.use != "no" && Catalog.catOf(it) !in hidden }
        val missing = entries.filter { it.pkg == null || it.pkg !in installed }
        if (missing.isEmpty()) return
        val id = 1500 + (("$country$cityName").hashCode() and 0xFF)
        val title = "🏙️ " + t("Willkommen in {0}", city.name)
        val text = t("Für {0} gibt es {1} eigene Apps, {2} davon hast du noch nicht: {3}",
            city.name, entries.size, missing.size,
            missing.take(3).joinToString(", ") { it.name } +
                if (missing.size > 3) " …" else "")
        notify(ctx, id, title, text,
            Intent().putExtra(EXTRA_COUNTRY, country).putExtra(EXTRA_CITY, city.name))
    }

    // Freshest known location without an active request (GPS stays off),
    // max. 6 h old — older would be misleading ("currently").
    private fun lastKnown(ctx: Context): Location? {
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        val providers = buildList {
            add(LocationManager.PASSIVE_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
            // The "fused" provider is only asked for on API 31 and above.
            if (Build.VERSION.SDK_INT >= 31) add("fused")
        }
        return providers.mapNotNull {
            // A provider that is unavailable or not permitted yields null instead of an exception.
            try { lm.getLastKnownLocation(it) } catch (_: Exception) { null }
        }.maxByOrNull { it.time }
            ?.takeIf { System.currentTimeMillis() - it.time < 6L * 60 * 60 * 1000 }
    }

    // Reverse geocoding via the system Geocoder, if one is present.
    @Suppress("DEPRECATION")
    private fun geocode(ctx: Context, loc: Location) = try {
        if (Geocoder.isPresent())
            // A fixed locale keeps address names independent of the device language, so they are
            // compared against the same spelling every time.
            Geocoder(ctx, Locale.ENGLISH).getFromLocation(loc.latitude, loc.longitude, 1)
                ?.firstOrNull()
        else null
    } catch (_: Exception) { null }

    // Maps a geocoded address onto a known city of the country via the
    // city's match names.
    private fun cityOf(ds: Dataset, code: String, addr: Address): String? {
        val c = ds.countries.firstOrNull { it.code == code } ?: return null
        // Matching uses substrings, so a match name also hits any longer field that contains it.
        // Cities are tried in dataset order and the first hit wins.
        val hay = listOfNotNull(
            addr.locality, addr.subAdminArea, addr.adminArea, addr.subLocality
        ).map { it.lowercase(Locale.ROOT) }
        for (ci in c.cities) {
            for (m in ci.match) {
                val needle = m.lowercase(Locale.ROOT)
                if (hay.any { it == needle || it.contains(needle) }) return ci.name
            }
        }
        return null
    }
}
