/*
 * Exercises the MORE tab's jobs and app-wide behaviour under Robolectric, each test starting from
 * freshProcess and driving MainActivity through the Drive helpers before checking dialogs, toasts,
 * files and prefs. Backup tests go through document(), which answers the picker that a row starts
 * with a content URI; the shadow content resolver maps that URI to an in-memory stream, so export
 * writes into a ByteArrayOutputStream and import reads the given text. Other tests cover the
 * dataset and app update checks, locale-dependent texts, a theme change driven as a configuration
 * change, and the order in which back presses unwind screens. Some tests change global state:
 * qualifiers, a private static field reached by reflection, system properties and the I18n table.
 * The proxy properties and the I18n table are put back in finally blocks.
 */
package uk.brivoto.reiseapps

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.widget.ScrollView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.brivoto.reiseapps.Drive.dialog
import uk.brivoto.reiseapps.Drive.freshProcess
import uk.brivoto.reiseapps.Drive.idle
import uk.brivoto.reiseapps.Drive.launch
import uk.brivoto.reiseapps.Drive.prefs
import uk.brivoto.reiseapps.Drive.quiet
import uk.brivoto.reiseapps.Drive.row
import uk.brivoto.reiseapps.Drive.start
import uk.brivoto.reiseapps.Drive.tap
import uk.brivoto.reiseapps.Drive.waitFor

/** Backup export and import, dataset and app updates, language, theme, back navigation. */
@RunWith(RobolectricTestRunner::class)
class MoreJobsTest {
    /**
     * A getter, not a stored value, so each use reads the application Robolectric has set up for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test; the backup test calls it again after deleting the data files, before
     * starting a second activity.
     */
    @Before fun fresh() = freshProcess()

    /** Answers the document picker that `row` starts on the MORE tab with `uri`. */
    private fun document(a: MainActivity, row: String, uri: Uri): Intent {
        // Tapping the row makes the activity start the picker; the shadow keeps that request until
        // nextStartedActivityForResult takes it.
        tap(a.container, row)
        val req = shadowOf(a).nextStartedActivityForResult
        // RESULT_OK with the URI as data is delivered as if the picker had answered, and idle lets
        // the main looper finish the work this triggers.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
        // The request code is added to the returned picker intent as the extra "requestCode", so a
        // caller can check it together with action and type; the export test expects 10.
        return req.intent.putExtra("requestCode", req.requestCode)
    }
    private fun importText(a: MainActivity, text: String) {
        // The text's hashCode goes into the URI, so the two imports in one test (the wrong-app
        // backup and the plain text) normally get separate URIs and suppliers.
        val uri = Uri.parse("content://docs/import-${text.hashCode()}.json")
        // The supplier builds a new stream on every call, so the same content can be opened more
        // than once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(text.toByteArray()) }
        document(a, "Import backup", uri)
    }
    /**
     * Fails if no dialog with that title is showing, so calling it also checks that the dialog is
     * there.
     */
    private fun message(title: String) = shadowOf(dialog(title)).message.toString()

    @Test fun backupExportThenImportOnAFreshInstall() {
        quiet()
        var a = start()
        // Two saved entries and, below, one trip; the export toast counts only the entries.
        UserData.put(a, a.index.getValue("com.paypal.android.p2pmobile"), false, "", "Konto privat")
        UserData.put(a, a.index.getValue("com.ubercab"), true, "ich@example.org", "Gutschein")
        Trips.add(a, Trip(Trips.newId(), "FR", "Paris", "2027-05-01", "2027-05-03"))
        tap(a.nav, "More")
        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://docs/backup.json")
        // Everything the app writes to this URI lands in out, which the second half of the test
        // imports again.
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        val req = document(a, "Export backup", uri)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "application/json", req.action to req.type)
        assertEquals(10, req.getIntExtra("requestCode", 0))
        assertEquals("Backup saved (2 entries)", ShadowToast.getTextOfLatestToast())
        // A fresh install: no files, nothing loaded.
        File(a.filesDir, "userdata.json").delete(); File(a.filesDir, "trips.json").delete(); freshProcess()
        a = start()
        tap(a.nav, "More")
        // The last text view of the "Saved entries" row shows the count; "0" proves that the
        // delete and freshProcess left nothing behind.
        assertEquals("0", Drive.views(row(a.container, "Saved entries"), android.widget.TextView::class.java).last().text)
        // The exported bytes are decoded as UTF-8 and fed straight back as an import.
        importText(a, out.toString("UTF-8"))
        assertEquals("2 entries assigned.\n1 trips imported.", message("Backup restored"))
        assertEquals("Gutschein", UserData.get(a.index.getValue("com.ubercab"))?.notes)
        assertEquals("Paris", Trips.all().single().city)
        // The import is written to userdata.json as well, not only kept in memory.
        assertTrue(File(a.filesDir, "userdata.json").readText().contains("Konto privat"))
    }

    @Test fun importReportsWhatItDidAndRefusesOtherFiles() {
        quiet()
        val a = start()
        // An existing entry with older notes, so the import must replace it.
        UserData.put(a, a.index.getValue("com.paypal.android.p2pmobile"), false, "", "alt")
        tap(a.nav, "More")
        // The first entry's updated time is one minute ahead of now, so it is newer than the entry
        // stored above; the second has a "name:" key that matches no app and must be reported as
        // not found.
        importText(a, """{"app":"uk.brivoto.reiseapps","entries":[
            {"key":"com.paypal.android.p2pmobile","name":"PayPal","notes":"neu","updated":${System.currentTimeMillis() + 60_000}},
            {"key":"name:altesticket","name":"Altes Ticket","notes":"Abo 7","updated":1}]}""")
        // The report gives assigned and replaced counts, a blank line, then each unmatched entry's
        // name after a bullet.
        assertEquals("1 entries assigned.\n1 existing entries replaced by newer ones.\n\n1 not found:\n• Altes Ticket",
            message("Backup restored"))
        assertEquals("neu", UserData.get(a.index.getValue("com.paypal.android.p2pmobile"))?.notes)
        // The neutral button opens the screen of unassigned entries, where the unmatched name must
        // appear.
        dialog("Backup restored").getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle()   // "Compare"
        assertTrue(texts(a.container).containsAll(listOf("Unassigned entries", "Altes Ticket")))
        a.onBackPressed(); idle()
        // Valid JSON whose "app" value is not this app's package is refused with its own message.
        importText(a, """{"app":"org.example.other","entries":[]}""")
        assertEquals("This is not a LocalAppFinder backup.", message("Error"))
        // Text that is not JSON fails while parsing, and the error dialog passes on the parser's
        // message, which names JSONObject.
        importText(a, "Reiseliste\nPayPal: neu")
        assertTrue(message("Error").contains("JSONObject"))
        // Neither failed import touched the notes set by the first import.
        assertEquals("neu", UserData.get(a.index.getValue("com.paypal.android.p2pmobile"))?.notes)
    }

    @Test fun datasetUpdateFromTheStandIn() {
        val a = start()                                  // never checked: the check runs at start
        // Either flag may show the check, since it can already be running or already showing
        // progress when start returns.
        assertTrue(a.updating || a.progressBox.visibility == View.VISIBLE)
        waitFor("dataset update") { !a.updating }
        // The version now comes from the update, not from the bundled asset.
        assertEquals("2026-12-15", a.data.version)
        assertEquals("Done ✓  New data from Dec 15, 2026", a.progressText.text.toString())
        assertTrue(File(a.filesDir, "data.json").readText().contains("Stadtrad Hamburg"))
        // lastCheck is written only once a check has run; the default 0 would fail here.
        assertTrue(prefs().getLong("lastCheck", 0) > 0)
        assertTrue(texts(a.container).contains("4 countries · 5 cities · 30 apps"))
        // cities[1] is the second German city in the updated data; its transport list must include
        // the app that only the update adds.
        a.setPlace(a.data.countries.first { it.code == "DE" }, a.data.countries.first { it.code == "DE" }.cities[1], false)
        tap(a.container, "Transport")
        assertTrue(texts(a.container).contains("Stadtrad Hamburg"))
        a.onBackPressed(); idle()
        assertTrue(texts(a.container).contains("Be on time."))       // KundeTexte.update after the check
        // Moves the main looper's clock on by 3 seconds, in which the progress box must have been
        // hidden.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, a.progressBox.visibility)
    }

    @Test fun datasetUpdateKeepsANewerCopyAndTheCacheOnlyCountsWhenNotOlder() {
        quiet()
        val asset = app.assets.open("data.json").bufferedReader().readText()
        val cache = File(app.filesDir, "data.json")
        // Writes a cache older than the bundled asset, with an empty region_ref, to show that an
        // older cache is not used.
        cache.writeText(asset.replace("\"2026-12-01\"", "\"2000-01-01\"").replace("\"region_ref\":[\"US\"]", "\"region_ref\":[]"))
        assertEquals("2026-12-01", DataRepo.load(app).version)                 // older than the asset: ignored
        assertEquals(setOf("US"), regionRef)                                   // … and so is its region_ref
        // Now the cache is newer than the asset, so start must use it.
        cache.writeText(asset.replace("\"2026-12-01\"", "\"2099-01-01\""))
        val a = start()
        tap(a.nav, "More")
        tap(a.container, "Update data now")
        waitFor("dataset check") { !a.updating }
        // The server's data is not newer than the cached copy, so the check reports nothing new
        // and keeps it.
        assertEquals("Done ✓  You already have the latest data", a.progressText.text.toString())
        assertEquals("2099-01-01", a.data.version)
        // The newer cache file is not overwritten by the check.
        assertTrue(cache.readText().contains("2099-01-01"))
    }

    @Test fun appUpdateCheckNewerSameAndUnreachable() {
        quiet()
        // Updater's private static "shown" flag (static, hence the null receiver) is reset so the
        // update dialog can appear in this test even if an earlier one set it.
        Updater::class.java.getDeclaredField("shown").apply { isAccessible = true }.setBoolean(null, false)
        val a = start()                                  // onResume checks silently
        // The check runs off the main thread, so the lookup is retried until the dialog exists.
        waitFor("update dialog") { runCatching { dialog("Update available") }.isSuccess }
        assertTrue(message("Update available").contains("LocalAppFinder 1.1 is out, you still have 1.0.\n\nNew:\n•  New cities: Hamburg and Paris"))
        // The positive button opens the APK link given by the update info.
        dialog("Update available").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("https://updates.example/reiseapps-1.1.apk", shadowOf(a).nextStartedActivity.dataString)
        tap(a.nav, "More")
        // Raising only the installed version code to 2 makes the app count as up to date, while
        // the toast still names the version name 1.0.
        shadowOf(a.packageManager).getInternalMutablePackageInfo(a.packageName).longVersionCode = 2
        tap(a.container, "Check for app update")
        waitFor("same version") { ShadowToast.getTextOfLatestToast() == "You already have the latest version (1.0)." }
        // Points HTTPS at a local port where nothing listens, so the check fails with no
        // connection; finally clears both properties so later tests connect normally.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9")   // nothing listens there
        try {
            tap(a.container, "Check for app update")
            waitFor("unreachable") { ShadowToast.getTextOfLatestToast() == "Update check failed, no connection?" }
        } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort") }
    }

    @Test fun languageFollowsTheSystemLocale() {
        quiet()
        var a = start()                                  // Robolectric's default: English
        assertEquals("en", I18n.lang())
        // 29 apps here, against 30 after the dataset update in the update test.
        assertTrue(texts(a.window.decorView).containsAll(listOf("4 countries · 5 cities · 29 apps", "Germany", "Home", "Useful worldwide")))
        assertEquals("Tickets and connections for trains and local transport", a.index.getValue("de.hafas.android.db").note)
        // Changing qualifiers alone does not change the open activity; a new start picks up
        // German.
        RuntimeEnvironment.setQualifiers("de")
        a = start()
        assertTrue(texts(a.window.decorView).containsAll(listOf("4 Länder · 5 Städte · 29 Apps", "Deutschland", "Start", "Weltweit nützlich")))
        assertEquals("Tickets und Verbindungen für Bahn und Nahverkehr", a.index.getValue("de.hafas.android.db").note)
        RuntimeEnvironment.setQualifiers("ja")            // not in the list: English
        start()
        // The unsupported locale must not switch I18n away from English.
        assertEquals("en", I18n.lang())
    }

    @Test fun englishScreensShowNoGermanFallbackText() {
        // init is needed first so the table read below holds the English strings.
        quiet(); I18n.init(app)
        val missed = sortedSetOf<String>()
        val table = I18n::class.java.getDeclaredField("table").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val en = table.get(null) as Map<String, String>
        // Swaps in a copy whose get records each key it cannot answer; a null return there means
        // an English screen would fall back to the German source text.
        table.set(null, object : HashMap<String, String>(en) {
            override fun get(key: String): String? = super.get(key) ?: null.also { missed += key }
        })
        try {
            val a = start()
            // Clicks each tab by its position in nav; the empty task submitted to io and waited on
            // with get() lets work queued before it run, then idle runs the UI work it posted.
            for (tab in MainActivity.Tab.values()) { a.nav.getChildAt(tab.ordinal).performClick(); a.io.submit {}.get(); idle() }
            val de = a.data.countries.first { it.code == "DE" }
            Trips.add(a, Trip(Trips.newId(), "DE", "Berlin", PrideUtil.day(3), PrideUtil.day(6)))
            // Setting tab and tripId directly and calling show opens the trip's screen without
            // tapping through.
            a.tab = MainActivity.Tab.TRIPS; a.tripId = Trips.all().first().id; show(a)
            a.tab = MainActivity.Tab.HOME; a.setCatVisible("lgbtq", true); a.setPlace(de, de.cities[0], false)
            // Waits until the weather card no longer shows its loading line.
            waitFor(a = a) { t("Aktuelles Wetter wird geladen …") !in texts(a.container) }
            // Opens an app's detail screen and backs out twice, so the lookups on those screens
            // are recorded too.
            tap(a.container, "Transport"); tap(a.container, "DB Navigator"); a.onBackPressed(); a.onBackPressed(); idle()
            tap(a.container, t("🏳️‍🌈  LGBTQ+-Orte in der Nähe"))
            waitFor(a = a) { !a.placesLoading }
        } finally { table.set(null, en) }
        assertEquals(emptySet<String>(), missed)
    }

    @Test fun themeChangeRebuildsInTheOtherPalette() {
        quiet()
        // launch returns the controller, which is needed to drive the configuration change below.
        val c = launch()
        val a = c.get()
        // A null city opens the country's overview.
        a.setPlace(a.data.countries.first { it.code == "DE" }, null, false); idle()
        (a.container.getChildAt(0) as ScrollView).scrollTo(0, 400)
        // Puts the screen into a running-update state whose progress text and value must survive
        // the rebuild.
        a.updating = true; a.showProgress("Lade Daten … 40 %", 40)
        // Kept to prove below that the container is a new view after the change.
        val before = a.container
        RuntimeEnvironment.setQualifiers("+night")
        // "+night" adds night mode to the current qualifiers, and the controller delivers the
        // resulting configuration to the activity.
        c.configurationChange(Configuration(app.resources.configuration)); idle()
        assertNotSame(before, a.container)
        assertEquals(MainActivity.Palette(true).bg, a.p.bg)
        // The rebuilt screen restores the scroll offset of 400 set before the change.
        assertEquals(400, (a.container.getChildAt(0) as ScrollView).scrollY)
        assertEquals(View.VISIBLE to "Lade Daten … 40 %", a.progressBox.visibility to a.progressText.text.toString())
        // Clears the flag set by hand above, so nothing after the test sees an update as running.
        a.updating = false
    }

    @Test fun backStepsOutScreenByScreenThenAsks() {
        quiet()
        val a = start()
        // Goes four levels deep: country, city, category, app detail.
        tap(a.container, "Germany"); tap(a.container, "Berlin"); tap(a.container, "Transport"); tap(a.container, "BVG Fahrinfo")
        val seen = ArrayList<String>()
        // After each back press the first two texts of the screen are recorded, which name the
        // screen that is now showing.
        repeat(3) { a.onBackPressed(); idle(); seen += texts(a.container).take(2).joinToString() }
        assertEquals(listOf("‹  Berlin, Transport", "‹  Germany, 🇩🇪", "📍, LocalAppFinder"), seen)   // detail, list, place
        // Opens the places screen from the country overview, to check that back leaves places but
        // keeps the place open.
        tap(a.container, "Germany"); a.openPlaces(); idle()
        a.onBackPressed(); idle()
        assertTrue(!a.placesMode && a.placeOpen)                                 // places
        // A trip with no city, opened directly on the TRIPS tab.
        val trip = Trip(Trips.newId(), "FR", null, "2027-05-01", "2027-05-03").also { Trips.add(a, it) }
        a.tab = MainActivity.Tab.TRIPS; a.tripId = trip.id; a.show()
        a.onBackPressed(); idle()
        assertEquals(null to MainActivity.Tab.TRIPS, a.tripId to a.tab)          // trip
        // Opens the unassigned-entries screen from MORE, which sets assignMode.
        tap(a.nav, "More"); tap(a.container, "Unassigned entries")
        a.onBackPressed(); idle()
        assertFalse(a.assignMode)                                                // assign
        a.onBackPressed(); idle()
        // Back on a non-HOME tab switches to HOME before closing anything else.
        assertEquals(MainActivity.Tab.HOME, a.tab)                              // tab
        a.onBackPressed(); idle()
        // On HOME, back first closes the open place.
        assertFalse(a.placeOpen)
        a.onBackPressed(); idle()
        // With nothing left to close, back asks before leaving; the positive button finishes the
        // activity.
        dialog("Close app?").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(a.isFinishing)
    }
}
