/*
 * Tests the places-near-me screen, opening hours, location detection and the arrival
 * notifications. The device geocoder is replaced by the Geo shadow, whose static map, reverse
 * answer and call counter each test fills and reset() clears first. at() sets the same last-known
 * fix on the GPS, network and passive providers. Permissions are granted through the shadow and
 * their results passed to onRequestPermissionsResult by hand. Tests that depend on local time
 * shift PlaceTime.offsetMs, which clock() clears after every test. The arrival tests call
 * Arrival.run directly in place of the scheduled job, then feed the notifications' saved intents
 * back through handleIntent.
 */
package uk.brivoto.reiseapps

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import uk.brivoto.reiseapps.Drive.start
import uk.brivoto.reiseapps.Drive.tap
import uk.brivoto.reiseapps.Drive.views
import uk.brivoto.reiseapps.Drive.waitFor

/** Places near me with opening hours, location detection and the arrival radar. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlacesLocationTest.Geo::class])
class PlacesLocationTest {

    /** The device's geocoder as the test sets it: names to places, and the address "here". */
    @Implements(Geocoder::class)
    class Geo {
        /**
         * Kept in the companion so the test and every Geocoder shadow share one set of answers.
         */
        companion object {
            /**
             * Forward lookups by the exact query text; an unknown query yields an empty list.
             */
            val names = HashMap<String, Address>()
            /**
             * The one reverse answer, whatever the coordinates; null yields an empty list.
             */
            var here: Address? = null
            /**
             * Counts reverse lookups; the listener variant goes through the blocking one, so both
             * are counted.
             */
            var reverseCalls = 0
            /**
             * Reports a geocoder as present, so the app uses it instead of skipping geocoding.
             */
            @JvmStatic @Implementation fun isPresent() = true
        }
        /**
         * Answers with at most one address and ignores max.
         */
        @Implementation fun getFromLocationName(q: String, max: Int, l: Geocoder.GeocodeListener) =
            l.onGeocode(listOfNotNull(names[q]).toMutableList())
        @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> =
            listOfNotNull(here).also { reverseCalls++ }
        @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int, l: Geocoder.GeocodeListener) =
            l.onGeocode(getFromLocation(lat, lon, max).toMutableList())
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Also empties the trips, so a trip added by one test does not reach another test's screens or
     * reminders.
     */
    @Before fun reset() { Geo.names.clear(); Geo.here = null; Geo.reverseCalls = 0; Trips.replaceAll(app, emptyList()) }
    @After fun clock() { PlaceTime.offsetMs = null }

    private fun addr(lat: Double, lon: Double, cc: String, town: String, admin: String? = null) =
        Address(Locale.ENGLISH).apply { latitude = lat; longitude = lon; countryCode = cc; locality = town; adminArea = admin }

    /** The phone's position, as the location providers report it now. */
    private fun at(lat: Double, lon: Double) {
        // Each fix is stamped with the current wall time and elapsed realtime, so code that checks
        // a fix's age sees it as fresh.
        val lm = app.getSystemService(LocationManager::class.java)!!
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER))
            shadowOf(lm).setLastKnownLocation(p, Location(p).apply {
                latitude = lat; longitude = lon; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
    }

    private fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)

    /** Opens the places screen from a place's overview, as a user does. */
    private fun MainActivity.openPlacesOf(code: String, city: String?) {
        // Makes the category visible so the overview shows the places button.
        setCatVisible("lgbtq", true)
        val co = data.countries.first { it.code == code }
        setPlace(co, co.cities.firstOrNull { it.name == city }, false)
        tap(container, t("🏳️‍🌈  LGBTQ+-Orte in der Nähe"))
    }

    /**
     * && binds tighter than ||: either a result arrived and loading ended, or an error text is
     * set.
     */
    private fun MainActivity.loaded() = waitFor(a = this) { placesResult != null && !placesLoading || placesError.isNotBlank() }

    @Test fun placesForBerlinAndNoneForNewYork() {
        // The forward query is keyed as "City, Country" in English.
        Geo.names["Berlin, Germany"] = addr(52.52, 13.405, "DE", "Berlin")
        Geo.names["New York, United States"] = addr(40.713, -74.006, "US", "New York")
        val a = start(settled = true)
        a.openPlacesOf("DE", "Berlin")
        a.loaded()
        var s = texts(a.container)
        assertTrue(s.toString(), t("Rund um {0}", "Berlin") in s && "Club Mitte" in s)
        // One place lies within the starting 3 km radius.
        assertTrue(t("🗺️ {0} ORT IM UMKREIS VON {1} KM", 1, 3) in s)
        // 10 km brings in all four places checked below.
        tap(a.container, "10 km")
        a.loaded()
        s = texts(a.container)
        for (n in listOf("Club Mitte", "Café Regenbogen", "Bar Nollendorf", "Kneipe Luise")) assertTrue(n, n in s)
        assertFalse("Buchladen Andersrum" in s)   // only LGBTQ-friendly: shown under "all"
        // The kind chip shows its count, 2 bars, in its label.
        tap(a.container, "🍸 ${t("Bars")} (2)")   // kind filter
        s = texts(a.container)
        assertTrue("Bar Nollendorf" in s && "Kneipe Luise" in s && "Club Mitte" !in s)
        tap(a.container, t("⚢ Lesbisch"))   // target filter; the kind filter is reset
        s = texts(a.container)
        assertTrue(s.toString(), "Kneipe Luise" in s && "Bar Nollendorf" !in s && "Café Regenbogen" !in s)
        // The guide link opens in an outside app for the city.
        tap(a.container, t("🗺️  Spartacus: Bars, Clubs & Saunas in {0}", "Berlin"))
        assertEquals("https://spartacus.gayguide.travel/goingout/germany/berlin/", shadowOf(a).nextStartedActivity.dataString)
        // Two back presses leave places and the overview before New York is opened.
        a.onBackPressed(); a.onBackPressed()
        a.openPlacesOf("US", "New York")
        a.loaded()
        s = texts(a.container)
        // The 10 km radius chosen for Berlin is still in force, and it finds no place.
        assertTrue(s.toString(), t("🗺️ {0} ORTE IM UMKREIS VON {1} KM", 0, 10) in s)
        assertTrue(t("In OpenStreetMap ist hier nichts eingetragen. Probiere einen größeren Umkreis oder die Apps unten.") in s)
    }

    @Test fun myLocationOpenNowAndTheMap() {
        // Local time in Berlin: a Wednesday, 20:30.
        val c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")).apply {
            // Starts from tomorrow, so the date is the next Wednesday after today, never today.
            add(Calendar.DAY_OF_YEAR, 1)
            while (get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 30)
        }
        // The difference from now; shifting place time by it makes the screen behave as if it were
        // that Wednesday evening in Berlin.
        PlaceTime.offsetMs = c.timeInMillis - System.currentTimeMillis()
        Geo.names["Berlin, Germany"] = addr(52.52, 13.405, "DE", "Berlin")
        // The phone's fix lies near the Berlin places, so a search around it finds them.
        at(52.4985, 13.349)
        val a = start(settled = true)
        a.openPlacesOf("DE", "Berlin")
        a.loaded()
        // My location needs the permission first (request 2).
        tap(a.container, t("📍 Mein Standort"))
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(MainActivity.REQ_PLACES, req.requestCode)
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The result is passed by hand, as the shadow does not call back after a permission
        // request.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A key starting with "me|" marks a search around the device's own position.
        waitFor(a = a) { a.placesKey.startsWith("me|") && !a.placesLoading }
        var s = texts(a.container)
        assertTrue(s.toString(), "Café Regenbogen" in s && "Bar Nollendorf" in s)
        assertTrue(s.toString(), s.any { it.startsWith("🕒 ") && "20:3" in it && "Berlin" in it })   // the place's local time
        // Only one place is open at that hour, as the chip's count shows.
        tap(a.container, t("🕒 Jetzt geöffnet ({0})", 1))
        s = texts(a.container)
        assertTrue(s.toString(), "Bar Nollendorf" in s && "Café Regenbogen" !in s)
        // A range past midnight is shown open until 03:00.
        assertTrue(t("● Geöffnet") + " · " + t("bis {0}", "03:00") in s)
        // The map: Leaflet from the assets, the places in the page, its laf:// links handled here.
        tap(a.container, t("🗺️ Alle auf der Karte zeigen"))
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val wv = views(root, WebView::class.java).first()
        // The base URL lets the page load Leaflet's files from the assets by relative paths.
        val page = shadowOf(wv).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/leaflet/", page.baseUrl)
        for (f in listOf("leaflet.js", "leaflet.css")) assertTrue(a.assets.open("leaflet/$f").use { it.read() } >= 0)
        // The page's place data has name and state under short keys; with the open-now filter on,
        // the closed café is left out.
        assertTrue(page.data, "\"n\":\"Bar Nollendorf\"" in page.data && "\"s\":\"OPEN\"" in page.data && "Café Regenbogen" !in page.data)
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("laf://maps?i=0")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client claims the link, so the WebView does not load it.
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, link))
        // The geo URI carries the coordinates rounded to three decimals and the place name with
        // its space encoded.
        assertEquals("geo:52.499,13.347?q=52.499,13.347(Bar%20Nollendorf)", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun openingHoursRules() {
        // Day 1 is a fixed Monday and day 7 the Sunday after it; h and m set the time.
        fun at(dow: Int, h: Int, m: Int = 0) = Calendar.getInstance().apply {
            set(2027, Calendar.JANUARY, 4, h, m)   // Monday
            add(Calendar.DAY_OF_YEAR, dow - 1)
        }
        fun st(raw: String, c: Calendar, holiday: Boolean = false) = OpeningHours.state(raw, c, holiday)
        // A range past midnight still counts on the next morning.
        assertEquals(OpeningHours.Result(OpeningHours.State.OPEN, t("bis {0}", "03:00")), st("Tu-Su 19:00-03:00", at(1, 1)))
        // At Monday noon the next opening is Tuesday's, reported as tomorrow.
        assertEquals(OpeningHours.Result(OpeningHours.State.CLOSED, t("öffnet morgen {0}", "19:00")), st("Tu-Su 19:00-03:00", at(1, 12)))
        assertEquals(OpeningHours.State.OPEN, st("Mo-Fr 09:00-19:00; Sa,Su 10:00-18:00", at(3, 12)).state)
        assertEquals(OpeningHours.State.CLOSED, st("Mo-Fr 09:00-19:00; Sa,Su 10:00-18:00", at(3, 20)).state)
        // PH off on a public holiday; day ranges wrap past Sunday; a later rule overrides an earlier one.
        assertEquals(OpeningHours.State.OPEN, st("Mo-Sa 10:00-20:00; PH off", at(5, 12)).state)
        assertEquals(OpeningHours.State.CLOSED, st("Mo-Sa 10:00-20:00; PH off", at(5, 12), holiday = true).state)
        // Sa-Mo wraps past Sunday, so Sunday 11:00 is open.
        assertEquals(OpeningHours.State.OPEN, st("Sa-Mo 10:00-12:00", at(7, 11)).state)
        // The later Friday rule replaces Mo-Fr for that day, so 16:00 is closed.
        assertEquals(OpeningHours.State.CLOSED, st("Mo-Fr 09:00-18:00; Fr 10:00-14:00", at(5, 16)).state)
        assertEquals(OpeningHours.Result(OpeningHours.State.OPEN, t("rund um die Uhr")), st("24/7", at(2, 3)))
        // A "+" start stays open into the next morning, with no end given.
        assertEquals(OpeningHours.Result(OpeningHours.State.OPEN, t("Ende offen")), st("Fr 22:00+", at(6, 1)))
        // Month ranges are not read, so the state is UNKNOWN.
        assertEquals(OpeningHours.State.UNKNOWN, st("Jan-Mar 10:00-12:00", at(1, 11)).state)
        // The holiday the list uses comes from the country's data.
        val de = DataRepo.load(app).countries.first { it.code == "DE" }
        // A national holiday in the German data counts as a holiday; a date that is only a
        // regional one does not.
        assertTrue(HolidayUtil.isHoliday(de, Calendar.getInstance().apply { set(2026, Calendar.OCTOBER, 3) }))
        assertFalse(HolidayUtil.isHoliday(de, Calendar.getInstance().apply { set(2026, Calendar.OCTOBER, 31) }))  // regional only
    }

    @Test fun errorRetryAndTheResultCache() {
        val a = start(settled = true)
        // Hamburg has no forward entry yet, so the search ends in a not-found error.
        a.openPlacesOf("DE", "Hamburg")
        a.loaded()
        assertTrue(texts(a.container).toString(), "⚠ " + t("{0} wurde nicht gefunden.", "Hamburg") in texts(a.container))
        // With the entry added, the retry finds the city.
        Geo.names["Hamburg, Germany"] = addr(53.551, 9.994, "DE", "Hamburg")
        tap(a.container, t("Erneut versuchen"))
        a.loaded()
        assertTrue(texts(a.container).toString(), "Café Lange Reihe" in texts(a.container))
        // Back on the overview and in again: the kept result shows at once, with no new search.
        a.onBackPressed()
        tap(a.container, t("🏳️‍🌈  LGBTQ+-Orte in der Nähe"))
        // Coming back to the same place shows the kept result at once, with no loading.
        assertFalse(a.placesLoading)
        assertTrue("Café Lange Reihe" in texts(a.container))
    }

    @Test fun detectLocationSuggestsAndSwitchesPlace() {
        // Granted before start, so the silent detection at start can read the location.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        at(40.6782, -73.9442)
        // Locality Brooklyn with admin area New York; the banner below expects New York.
        Geo.here = addr(40.6782, -73.9442, "US", "Brooklyn", "New York")
        // Opened on Berlin (e.g. from a notification); the silent detection at start finds New York.
        val a = start(Intent(app, MainActivity::class.java).putExtra(Arrival.EXTRA_COUNTRY, "DE").putExtra(Arrival.EXTRA_CITY, "Berlin"), true)
        waitFor(a = a) { a.located != null }
        assertTrue(texts(a.container).toString(), t("📍 Du bist gerade in {0}.", "New York") in texts(a.container))
        tap(a.container, t("Dorthin wechseln"))
        // Switching picks the detected city and marks the place as chosen automatically.
        assertEquals("New York" to true, a.city?.name to a.auto)
        assertTrue(texts(a.container).any { t("📍 erkannt") in it })
        // Two back presses return to the home screen.
        a.onBackPressed(); a.onBackPressed()
        assertTrue(t("📍 Du bist in {0}  {1}", "New York", "🇺🇸") in texts(a.container))   // home's banner
        // "📍 Location" on the home screen, in a town with no city of its own in the data.
        at(52.39, 13.06)
        Geo.here = addr(52.39, 13.06, "DE", "Potsdam")
        tap(a.container, t("📍 Standort"))
        waitFor(a = a) { a.hereName == "Potsdam" }
        // A town with no city of its own in the data keeps the country and a null city, and shows
        // the town's name.
        assertEquals("DE" to null, a.country?.code to a.city)
        assertTrue(texts(a.container).toString(), "Potsdam" in texts(a.container))
    }

    @Test fun detectLocationRefused() {
        at(52.52, 13.405)
        Geo.here = addr(52.52, 13.405, "DE", "Berlin")
        val a = start(settled = true)
        tap(a.container, t("📍 Standort"))
        val req = shadowOf(a).lastRequestedPermission
        // With no permission yet, tapping asks for coarse location under request code 1.
        assertEquals(1, req.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), req.requestedPermissions.toList())
        a.onRequestPermissionsResult(1, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A condition that is true at once; the call only lets pending work run before the checks.
        waitFor(a = a) { true }
        assertNull(a.located)
        // After the refusal no reverse lookup was made.
        assertEquals(0, Geo.reverseCalls)
    }

    @Test fun arrivalRadarWelcomesInANewCountryOnly() {
        val a = start(settled = true)
        // The offer asks for notification permission before the job is scheduled.
        tap(a.container, t("Einschalten"))   // the home card's offer
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(MainActivity.REQ_NOTIFY.toString(), Manifest.permission.POST_NOTIFICATIONS),
            listOf(req.requestCode.toString()) + req.requestedPermissions)
        grant(Manifest.permission.POST_NOTIFICATIONS)
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The job must be pending under id 4711 after the grant.
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(4711)!!
        assertEquals(ArrivalJob::class.java.name, job.service.className)
        assertTrue(job.isPeriodic && job.isPersisted)
        // Runs every 3 hours: 3 × 3,600,000 ms = 10,800,000 ms.
        assertEquals(3 * 3600_000L, job.intervalMillis)
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        tm.setNetworkCountryIso("de"); Arrival.run(app)   // the first run only learns the home country
        assertEquals(0, nm.allNotifications.size)
        // The network country differs from the home country learnt before, so one welcome is
        // posted.
        tm.setNetworkCountryIso("fr"); Arrival.run(app)
        assertEquals(1, nm.allNotifications.size)
        Arrival.run(app)   // still in France: nothing new
        assertEquals(1, nm.allNotifications.size)
        val n = nm.allNotifications.single()
        // The title is the country's flag and the welcome with the country's name from the data.
        assertEquals("🇫🇷 " + t("Willkommen in {0}", a.data.countries.first { it.code == "FR" }.name), n.extras.getString("android.title"))
        val i = shadowOf(n.contentIntent).savedIntent
        assertEquals("FR", i.getStringExtra(Arrival.EXTRA_COUNTRY))
        // Handling the notification's intent opens France's overview.
        a.handleIntent(i)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("FR" to true, a.country?.code to a.placeOpen)
    }

    @Test fun arrivalCityWelcomeAndTripReminder() {
        grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = start(settled = true)
        // Switches the arrival radar on directly, skipping the home card's offer.
        a.prefs.edit().putBoolean(Arrival.PREF_ON, true).apply()
        a.enableArrivalCities(true)   // MORE: "Also detect cities" asks for background location (13)
        // Confirms the explaining dialog, after which background location is requested.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(MainActivity.REQ_BG_LOC.toString(), Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            listOf(req.requestCode.toString()) + req.requestedPermissions)
        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val trip = Trip(Trips.newId(), "US", "New York",
            java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(System.currentTimeMillis() + 2 * 86_400_000L))
        Trips.add(app, trip)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("de")
        at(53.55, 10.0); Geo.here = addr(53.55, 10.0, "DE", "Hamburg")
        Arrival.run(app)   // home learnt (in Hamburg); the trip in two days is reminded
        // In the home country only the trip reminder is posted, with no welcome.
        assertEquals(listOf("🇺🇸 " + t("In {0} Tagen geht es nach {1}", 2, "New York")), nm.allNotifications.map { it.extras.getString("android.title") })
        at(52.52, 13.405); Geo.here = addr(52.52, 13.405, "DE", "Berlin")
        // A different city in the home country gets a city welcome.
        Arrival.run(app)   // moved on to Berlin
        assertEquals(2, nm.allNotifications.size)
        val city = nm.allNotifications.single { it.extras.getString("android.title") == "🏙️ " + t("Willkommen in {0}", "Berlin") }
        val ci = shadowOf(city.contentIntent).savedIntent
        assertEquals("DE" to "Berlin", ci.getStringExtra(Arrival.EXTRA_COUNTRY) to ci.getStringExtra(Arrival.EXTRA_CITY))
        // About 1 km from the Berlin fix.
        at(52.53, 13.41)
        Arrival.run(app)   // within 20 km: no new geocoding, no new notice
        assertEquals(2, nm.allNotifications.size)
        // Two lookups in all: Hamburg and Berlin.
        assertEquals(2, Geo.reverseCalls)
        // The other notification is the trip reminder.
        val ti = shadowOf(nm.allNotifications.single { it !== city }.contentIntent).savedIntent
        a.handleIntent(ti)
        shadowOf(Looper.getMainLooper()).idle()
        // Its intent opens the TRIPS tab on that trip.
        assertEquals(MainActivity.Tab.TRIPS to trip.id, a.tab to a.tripId)
    }
}
