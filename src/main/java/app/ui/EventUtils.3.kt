/*
 * Raises local notifications for arriving in a country or city, for trips that are about to start
 * and for bookings due today or tomorrow. notifyArrivals first settles on a country code, from the
 * network ISO code or, if the user opted in, from a geocoded last known location that is cached in
 * preferences. It compares that code with the stored home and last country and city to decide on
 * an arrival notice. It then walks the trips for departure reminders and their bookings for
 * booking reminders. The dataset and the installed app set are loaded lazily, at most once per
 * call. Reminder markers are written back and HolidayStore is saved before each notice, so every
 * reminder fires only once.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale

object EventUtils {
    @JvmField
    val lock = Any()

    /**
     * Does nothing unless the "arrivalOn" preference is true.
     */
    fun notifyArrivals(context: Context) {
        val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("arrivalOn", false)) {
            return
        }
        HolidayStore.ensureLoaded(context)
        var dataset: EventDataset? = null
        var installed: Set<String>? = null
        // When "hiddenCats" has never been stored, "lgbtq" is hidden by default. Once it is
        // stored, that set is used as is, even when it is empty.
        val hidden = if (prefs.contains("hiddenCats")) prefs.getStringSet("hiddenCats", emptySet()) ?: emptySet() else setOf("lgbtq")

        // Memoizes the dataset so it loads at most once per call, and only when a branch actually
        // needs it.
        fun ds(): EventDataset = dataset ?: DatasetLoader.load(context).also { dataset = it }

        // Memoizes the installed package set the same way as ds().
        fun inst(): Set<String> = installed ?: InstalledApps(context).get().also { installed = it }

        var countryCode = ""
        var autoCity: String? = null
        val telephony = context.getSystemService(TelephonyManager::class.java)
        val networkCountry = telephony?.networkCountryIso
        if (networkCountry != null) {
            // The network ISO code is upper-cased and kept only if it has exactly two characters.
            // Otherwise it stays blank, and the arrival section is skipped.
            countryCode = networkCountry.uppercase(Locale.ROOT).takeIf { it.length == 2 } ?: ""
        }
        // Location is used only with the "arrivalCities" opt-in plus both background and coarse
        // location permission.
        if (prefs.getBoolean("arrivalCities", false)
            && context.checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val lm = context.getSystemService(LocationManager::class.java)
            // Takes the freshest last known fix from the passive and network providers, and from
            // the fused provider on API 31+. A provider that throws counts as no fix. A fix older
            // than 6 hours (21,600,000 ms) is discarded.
            val loc = lm?.let { mgr ->
                listOf(LocationManager.PASSIVE_PROVIDER, LocationManager.NETWORK_PROVIDER).plus(if (Build.VERSION.SDK_INT >= 31) listOf(LocationManager.FUSED_PROVIDER) else emptyList()).mapNotNull { p ->
                    try { @Suppress("DEPRECATION") mgr.getLastKnownLocation(p) } catch (_: Exception) { null }
                }.maxByOrNull { it.time }?.takeIf { System.currentTimeMillis() - it.time < 6 * 60 * 60 * 1000L }
            }
            if (loc != null) {
                // 999 marks a position that was never stored; the checks below test for <900 and
                // >900.
                val lastLat = prefs.getFloat("arrLat", 999f)
                val lastLon = prefs.getFloat("arrLon", 999f)
                val dist = FloatArray(1)
                // Distance is measured only against a stored position. Without one, dist stays 0,
                // but lastLat > 900 still forces a lookup.
                if (lastLat < 900f) android.location.Location.distanceBetween(lastLat.toDouble(), lastLon.toDouble(), loc.latitude, loc.longitude, dist)
                // Ort nur neu auflösen, wenn noch keiner gespeichert ist oder er mehr als 20 km entfernt liegt.
                if (lastLat > 900f || dist[0] > 20000f) {
                    var addr: Address? = null
                    if (Geocoder.isPresent()) {
                        try {
                            // Asks for a single English-locale result. Any exception leaves addr
                            // null, so nothing is cached and the network country stays in use.
                            @Suppress("DEPRECATION") val list = Geocoder(context, Locale.ENGLISH).getFromLocation(loc.latitude, loc.longitude, 1)
                            addr = list?.firstOrNull()
                        } catch (_: Exception) {}
                    }
                    val geoCc = addr?.countryCode
                    if (addr != null && geoCc != null) {
                        countryCode = geoCc.uppercase(Locale.ROOT)
                        val gc = ds().countries.find { it.code == countryCode }
                        if (gc != null) {
                            val hints = listOfNotNull(addr.locality, addr.subAdminArea, addr.adminArea, addr.subLocality).map { it.lowercase(Locale.ROOT) }
                            // Lower-cased locality and admin area names act as hints. The first
                            // city in dataset order wins if any of its keywords equals a hint or
                            // is contained in one, e.g. keyword "berlin" matches hint
                            // "berlin-mitte".
                            autoCity = gc.cities.find { c -> c.keywords.any { k -> k.lowercase(Locale.ROOT).let { hints.any { h -> h == it || h.contains(it) } } } }?.name
                        }
                        // Position and result are cached even when no city matched, with a null
                        // city. Runs within 20 km then reuse them.
                        prefs.edit().putFloat("arrLat", loc.latitude.toFloat()).putFloat("arrLon", loc.longitude.toFloat())
                            .putString("arrGeoCountry", countryCode).putString("arrGeoCity", autoCity).apply()
                    }
                } else {
                    // Within 20 km, the cached geocoded country overrides the network country.
                    countryCode = prefs.getString("arrGeoCountry", null) ?: countryCode
                    autoCity = prefs.getString("arrGeoCity", null)
                }
            }
        }
        if (countryCode.isNotBlank()) {
            val home = prefs.getString("arrHome", null)
            val last = prefs.getString("arrLastCountry", null)
            // The first country ever seen becomes home, and no notification is raised for it.
            if (home == null) {
                prefs.edit().putString("arrHome", countryCode).putString("arrLastCountry", countryCode).putString("arrLastCity", autoCity).apply()
            } else {
                val ed = prefs.edit()
                // A country change clears the last city. A notice follows only when the new
                // country is not home.
                if (countryCode != last) {
                    ed.putString("arrLastCountry", countryCode).putString("arrLastCity", null)
                    if (countryCode != home) {
                        val cd = ds()
                        val installedNow = inst()
                        val country = cd.countries.find { it.code == countryCode }
                        if (country != null && !isRecentlySeen(context, countryCode)) {
                            val all = collectEntries(cd, country, null, hidden).first
                            // Keeps entries whose restriction is not "no" and that are installed,
                            // required or of type "entry". An entry without a package name always
                            // counts as missing.
                            val restricted = all.filter { (e, _) -> e.restriction != "no" && (e.installed || e.required || e.type == "entry") }
                            val missing = restricted.filter { (e, _) -> e.packageName == null || e.packageName !in installedNow }
                            // Links the arrival to the first unfinished trip that has a segment in
                            // this country.
                            val trip = HolidayStore.trips().firstOrNull { !it.isFinished() && it.segments().any { s -> s.code == countryCode } }
                            if (missing.isNotEmpty() || trip != null) {
                                // Shows at most three names, followed by an ellipsis if more are
                                // missing. With 5 of 8 missing, the text reads "5 of 8 … : A, B, C
                                // …".
                                val body = if (missing.isEmpty()) translate("Alle wichtigen Apps sind schon da. Gute Reise!")
                                else translate("{0} von {1} wichtigen Apps fehlen noch: {2}", missing.size, restricted.size,
                                    missing.take(3).map { AppEntry.displayName(it.first) }.joinToString(", ") + if (missing.size > 3) " …" else "")
                                val intent = if (trip != null) Intent().putExtra("arrival_trip", trip.id) else Intent().putExtra("arrival_country", countryCode)
                                // The id is 1000 plus the low 8 bits of the code's hash, giving
                                // 1000–1255, so a repeat for the same country replaces the earlier
                                // notice.
                                showArrivalNotification(context, 1000 + (countryCode.hashCode() and 0xFF), "${country.flag} ${translate("Willkommen in {0}", country.name)}", body, intent)
                            }
                        }
                    }
                } else if (autoCity != null && autoCity != prefs.getString("arrLastCity", null)) {
                    ed.putString("arrLastCity", autoCity)
                    val cd = ds()
                    val installedNow = inst()
                    val country = cd.countries.find { it.code == countryCode }
                    val city = country?.cities?.find { it.name == autoCity }
                    if (city != null && !isRecentlySeen(context, "$countryCode|${city.name}")) {
                        // Drops entries restricted "no" and entries whose type is in the hidden
                        // categories.
                        val all = city.apps.filter { e -> e.restriction != "no" && (if (e.restriction == "no") "restricted" else e.type) !in hidden }
                        val missing = all.filter { e -> e.packageName == null || e.packageName !in installedNow }
                        if (missing.isNotEmpty()) {
                            val intent = Intent().putExtra("arrival_country", countryCode).putExtra("arrival_city", city.name)
                            // City ids range over 1500–1755.
                            showArrivalNotification(context, 1500 + ((countryCode + city.name).hashCode() and 0xFF),
                                "🏙️ ${translate("Willkommen in {0}", city.name)}",
                                translate("Für {0} gibt es {1} eigene Apps, {2} davon hast du noch nicht: {3}",
                                    city.name, all.size, missing.size,
                                    missing.take(3).map { AppEntry.displayName(it) }.joinToString(", ") + if (missing.size > 3) " …" else ""), intent)
                        }
                    }
                }
                // In every branch, a known city is recorded as the last city, and the single
                // apply() writes all edits together.
                autoCity?.let { ed.putString("arrLastCity", it) }
                ed.apply()
            }
        }

        for (trip in HolidayStore.trips()) {
            // Trips without a computable day distance are skipped.
            val days = HolidayStore.daysUntil(trip.start) ?: continue
            val fourDays = days in 2..3
            // Days 2–3 give the early reminder and days 0–1 the final one. reminded holds
            // "f:<start>" after the early reminder and the start itself after the final one. For
            // example, a trip 3 days out fires early, is skipped at 2 days, and fires again at 1
            // day. Changing start re-arms both.
            if ((!fourDays && days !in 0..1) || trip.reminded == trip.start || (fourDays && trip.reminded == "f:${trip.start}")) continue
            val cd = ds()
            val entries = collectTripEntries(cd, trip, hidden)
            var missingCount = 0
            if (entries.isNotEmpty()) {
                val installedNow = inst()
                for ((e) in entries) {
                    // An app counts as missing only if it is not installed and its key is not
                    // already in the trip's app list.
                    if ((e.packageName == null || e.packageName !in installedNow) && AppDataStore.keyFor(e) !in trip.allApps) {
                        missingCount++
                    }
                }
            }
            // The reminder is marked and saved before missingCount is checked, so it is used up
            // even when nothing is missing.
            trip.reminded = if (fourDays) "f:${trip.start}" else trip.start
            trip.updated = System.currentTimeMillis()
            HolidayStore.save(context)
            if (missingCount == 0) continue
            val country = cd.countries.find { it.code == trip.code }
            if (country != null) {
                val body = translate(if (missingCount == 1) "{0} wichtige App fehlt noch. Jetzt installieren, solange du WLAN hast." else "{0} wichtige Apps fehlen noch. Jetzt installieren, solange du WLAN hast.", missingCount)
                val intent = Intent().putExtra("arrival_trip", trip.id)
                // The headline uses the trip city if set, otherwise the country name.
                val headline = if (fourDays) translate("In {0} Tagen geht es nach {1}", days, trip.city ?: country.name) else translate(if (days == 0) "Heute geht es nach {0}" else "Morgen geht es nach {0}", trip.city ?: country.name)
                // Trip ids range over 2000–6095.
                showArrivalNotification(context, 2000 + (trip.id.hashCode() and 0xFFF), "${country.flag} $headline", body, intent)
            }
        }

        // Erinnerung an Buchungen von heute oder morgen, einmal je Stand der Buchung.
        for (trip in HolidayStore.trips().filter { !it.isFinished() }) {
            for (booking in trip.plan) {
                val days = HolidayStore.daysUntil(booking.startDate()) ?: continue
                // A booking reminds again only when its note differs from the note stored at the
                // last reminder.
                if (days !in 0..1 || booking.reminded == booking.note) continue
                booking.reminded = booking.note
                trip.updated = System.currentTimeMillis()
                HolidayStore.save(context)
                val headline = if (days == 0) translate("Heute: {0}", UiBuilder.buildSummary(booking)) else translate("Morgen: {0}", UiBuilder.buildSummary(booking))
                // Joins info, seat and reference with " · " and skips blanks. If all three are
                // blank, a fallback pointing to the itinerary is used.
                val body = listOf(booking.info, booking.seat?.ifBlank { null }?.let { translate("Sitz {0}", it) }.orEmpty(), booking.reference?.ifBlank { null }?.let { translate("Buchung {0}", it) }.orEmpty())
                    .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { translate("Alle Angaben findest du in der Reiseroute.") }
                val intent = Intent().putExtra("arrival_trip", trip.id)
                // Booking ids range over 3000–7095.
                showArrivalNotification(context, 3000 + ((trip.id + booking.id).hashCode() and 0xFFF), headline, body, intent)
            }
        }
    }

    /**
     * Posts the tick on j's content view after l milliseconds, and skips it if the activity is
     * finishing by then.
     */
    fun schedule(j: HostActivity, l: Long) {
        j.contentView.postDelayed({ if (!j.isFinishing) currentTab.tick(j) }, l)
    }
}
