/*
 * Drives the trip features end to end under Robolectric: trips made through dialogs, trips read
 * back from trips.json, the split into past and upcoming trips, app and checklist counts on the
 * trip screen, the packing list, the HTML travel pack, date changes and deletion, and the
 * home-screen widget. Trips keeps one list for the whole process, so a hook empties it before and
 * after every test. The private helpers click dialog buttons, type into the first EditText, set
 * dates relative to today and build trips from day offsets. The click helpers call idle() after
 * clicking, so posted UI work runs before the assertions.
 */
package uk.brivoto.reiseapps

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.brivoto.reiseapps.Drive.dialog
import uk.brivoto.reiseapps.Drive.find
import uk.brivoto.reiseapps.Drive.idle
import uk.brivoto.reiseapps.Drive.item
import uk.brivoto.reiseapps.Drive.launch
import uk.brivoto.reiseapps.Drive.longPress
import uk.brivoto.reiseapps.Drive.start
import uk.brivoto.reiseapps.Drive.tap
import uk.brivoto.reiseapps.Drive.views

/** Trips, checklist and packing list, the travel pack, the trip widget. */
@RunWith(RobolectricTestRunner::class)
class TripsTest {
    /**
     * A getter, so each use fetches the running test's application instead of one kept from
     * construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // Trips is one list per process; each test starts and ends without trips.
    @Before @After fun noTrips() = Trips.replaceAll(app, emptyList())

    /**
     * Clicks a button, chosen by its DialogInterface constant, on the dialog returned by dialog();
     * the cast fails if that dialog is not an AlertDialog.
     */
    private fun button(which: Int) { (dialog() as AlertDialog).getButton(which).performClick(); idle() }
    private fun typeAndOk(text: String) {
        // Only the first EditText found in the dialog's view tree gets the text; the positive
        // button then confirms.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        button(DialogInterface.BUTTON_POSITIVE)
    }
    private fun pickDate(days: Int) {
        // The Calendar is shifted from now by the given number of days, so pickDate(10) sets ten
        // days ahead and negative values go back; Calendar.MONTH is zero-based, as updateDate
        // expects.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }
        (dialog() as DatePickerDialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        button(DialogInterface.BUTTON_POSITIVE)
    }
    /**
     * Both dates are PrideUtil.day offsets, so the trips stay relative to whatever day the tests
     * run; city may be null for a trip to a country only.
     */
    private fun trip(code: String, city: String?, from: Int, to: Int) =
        Trip(Trips.newId(), code, city, PrideUtil.day(from), PrideUtil.day(to))
    /**
     * Opens the Trips tab by clicking the nav child whose index equals the tab's ordinal.
     */
    private fun tripsTab(a: MainActivity) { a.nav.getChildAt(MainActivity.Tab.TRIPS.ordinal).performClick(); idle() }

    @Test fun newTripFromTheTripsTabAsksDatesAndForADuplicate() {
        val a = start()
        tripsTab(a)
        tap(a.container, t("＋ Neue Reise"))
        // The picker searches city aliases: "Manhattan" leaves New York alone.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("Manhattan")
        val list = views(dialog().window!!.decorView).filterIsInstance<ListView>().first()
        // Only one entry matches the alias, so item 0 is New York in the US.
        assertEquals(1, list.adapter.count)
        shadowOf(list).performItemClick(0); idle()
        pickDate(10)
        // A return five days ahead after a departure ten days ahead still leaves end equal to
        // start, as the next assertion shows.
        pickDate(5)  // the return cannot lie before the departure
        val trip = Trips.all().single()
        assertEquals(listOf("US", "New York", PrideUtil.day(10), PrideUtil.day(10)), listOf(trip.code, trip.city, trip.start, trip.end))
        // The new trip also becomes the one shown, since a.tripId is set to its id.
        assertEquals(trip.id, a.tripId)
        assertTrue(texts(a.container).contains("New York"))
        // The trip is stored at once: trips.json in filesDir holds a trips array whose first
        // object keeps the start as its day string.
        val saved = JSONObject(File(a.filesDir, "trips.json").readText()).getJSONArray("trips").getJSONObject(0)
        assertEquals(PrideUtil.day(10), saved.getString("start"))

        // "Reise planen" in the place's hero, for the same place: the app asks first, and
        // "Neue anlegen" goes on to the dates.
        val us = a.data.countries.first { it.code == "US" }
        // The place is set to New York, where a trip already exists, so the hero button leads to
        // the duplicate question.
        a.setPlace(us, us.cities[0], false)
        tap(a.container, t("🧳 Reise planen"))
        assertTrue(texts(dialog().window!!.decorView).contains(t("Schon geplant")))
        // The neutral button goes on to the date dialog, and its negative button then saves a
        // second trip without dates.
        button(DialogInterface.BUTTON_NEUTRAL)
        button(DialogInterface.BUTTON_NEGATIVE)  // "Ohne Datum"
        assertEquals(2, Trips.count())
        assertTrue(texts(a.container).any { it.endsWith(t("ohne Datum")) })
    }

    @Test fun twoTripsOnePastAreReadBackFromTripsJson() {
        val now = trip("DE", "Berlin", 3, 6)
        val past = trip("FR", null, -20, -10)
        // The file lists the past trip first, then a plain string that is not an object, then the
        // current trip.
        File(app.filesDir, "trips.json").writeText(JSONObject().put("trips",
            org.json.JSONArray().put(Trips.toJson(past)).put("kein Objekt").put(Trips.toJson(now))).toString())
        // As after a restart: the list is read again from trips.json; the entry that is no trip is skipped.
        Trips::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(Trips, false)
        // Clearing the private loaded flag by reflection makes the next start() read trips.json
        // again instead of keeping the list already in memory.
        val a = start()
        // The upcoming trip comes back before the past one, although the file lists the past one
        // first.
        assertEquals(listOf(now.id, past.id), Trips.all().map { it.id })
        // Home shows only the upcoming trip.
        val home = texts(a.container)
        // Home shows the section heading in upper case for the current locale, so the expected
        // text is built the same way.
        assertTrue(home.contains(t("🧳 Geplante Reisen").uppercase(I18n.locale())))
        val france = a.data.countries.first { it.code == "FR" }.name
        // The past trip to France has no city, so it would show as its flag plus the country name;
        // home shows the Berlin trip but not that one.
        assertTrue(home.contains("🇩🇪  Berlin"))
        assertFalse(home.contains("🇫🇷  $france"))
        tripsTab(a)
        assertFalse(texts(a.container).contains(france))
        // The past-trips heading with count 1 folds that group: the first tap opens it, showing
        // France marked as past, and the second tap closes it again.
        tap(a.container, t("VORBEI ({0})", 1))
        assertTrue(texts(a.container).contains(france))
        assertTrue(texts(a.container).any { it.endsWith(t("vorbei")) })
        tap(a.container, t("VORBEI ({0})", 1))
    }

    /**
     * A return date of yesterday puts the Paris trip among the past ones, hidden under the folded
     * heading, while a trip that began yesterday with no end still counts as under way.
     */
    @Test fun aTripWhoseReturnWasYesterdayIsOverWhileOneWithoutReturnStillRuns() {
        val a = start()
        Trips.add(a, trip("FR", "Paris", -4, -1))
        Trips.add(a, Trip(Trips.newId(), "US", "New York", PrideUtil.day(-1)))
        tripsTab(a)
        val s = texts(a.container)
        assertTrue(s.contains(t("VORBEI ({0})", 1)))
        assertFalse(s.contains("Paris"))
        assertTrue(s.any { it.endsWith(t("unterwegs")) })
    }

    @Test fun tripScreenCountsInstalledAndTickedAppsAndShowsWhatHappensThere() {
        // A dataset of its own puts a holiday and a Pride into the trip, whatever today is.
        val asset = app.assets.open("data.json").bufferedReader().readText()
        // The copy in filesDir gets another version string, and two of the dataset's dates become
        // days 4 and 5, which fall inside the trip built below from day 3 to day 6.
        File(app.filesDir, "data.json").writeText(asset.replaceFirst("2026-12-01", "9999-01-01")
            .replace("2027-10-03", PrideUtil.day(4)).replace("2027-07-24", PrideUtil.day(5)))
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Registering a launcher activity for one package makes the package manager report that
        // package as installed; it is the one app counted as ready below.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "de.hafas.android.db"; name = "Main" } })
        val trip = trip("DE", "Berlin", 3, 6)
        val a = start()
        Trips.add(a, trip)
        tripsTab(a)
        tap(a.container, "Berlin")
        val s = texts(a.container)
        // With one app installed out of five, the screen reads 1 of 5 ready, shows one entry under
        // done and names the next app to install.
        assertTrue(s.contains(t("{0} von {1} Apps bereit", 1, 5)))   // DB Navigator is installed
        assertTrue(s.contains(t("ERLEDIGT ({0})", 1)))
        assertTrue(s.contains(t("▶  Nächste: {0} installieren", "BVG Fahrinfo")))
        assertTrue(s.contains(t("🎉 Feiertage während der Reise")))
        assertTrue(s.contains("CSD Berlin"))
        assertTrue(s.contains(t("ℹ️  Gut zu wissen")))
        // ☐ ticks an app by hand; it then counts as done and is stored with the trip.
        val bvg = find(a.container, "BVG Fahrinfo")!!.parent.parent as ViewGroup
        bvg.getChildAt(0).performClick(); idle()
        assertTrue(texts(a.container).contains(t("{0} von {1} Apps bereit", 2, 5)))
        // Ticking stores that app's package id in the trip's done set, and the set holds nothing
        // else, not even the installed app.
        assertEquals(setOf("de.eos.uptrade.android.fahrinfo.berlin"), Trips.get(trip.id)!!.done)
        tap(a.container, t("Alle Apps"))
        // The all-apps chip sets allApps on the trip, which raises the total from 5 to 12 while
        // the 2 done stay counted.
        assertTrue(Trips.get(trip.id)!!.allApps)
        assertTrue(texts(a.container).contains(t("{0} von {1} Apps bereit", 2, 12)))
    }

    @Test fun packingListItemIsAddedTickedEditedAndDeleted() {
        val trip = trip("US", "New York", 3, 6)
        val a = start()
        Trips.add(a, trip)
        a.tab = MainActivity.Tab.TRIPS; a.tripId = trip.id; show(a)
        val head = t("✅ Reise-Checkliste").uppercase(I18n.locale())
        // The heading carries done/total. The US has five automatic checks, so it starts at 0/5,
        // and adding and tapping one item gives 1/6.
        assertTrue(texts(a.container).contains("$head  0/5"))   // roaming, adapter, volt, money, sos
        tap(a.container, t("＋ Eintrag"))
        typeAndOk("Sonnencreme")
        tap(a.container, "Sonnencreme")
        assertTrue(texts(a.container).contains("$head  1/6"))
        // In the item's long-press menu, entry 0 renames the item and keeps its tick, and entry 1
        // deletes it.
        longPress(a.container, "Sonnencreme")
        item(0)
        typeAndOk("Sonnenhut")
        assertEquals(listOf(PackItem("Sonnenhut", true)), Trips.get(trip.id)!!.items)
        assertTrue(File(a.filesDir, "trips.json").readText().contains("Sonnenhut"))
        longPress(a.container, "Sonnenhut")
        item(1)
        assertTrue(Trips.get(trip.id)!!.items.isEmpty())
        // After the delete the total drops back to the five automatic checks.
        assertTrue(texts(a.container).contains("$head  0/5"))
        // The suggestions add the four standard items at once; then their chip is gone.
        tap(a.container, t("💡 Vorschläge"))
        assertEquals(4, Trips.get(trip.id)!!.items.size)
        assertFalse(texts(a.container).contains(t("💡 Vorschläge")))
    }

    @Test fun autoChecksFollowTheCountryInfo() {
        val d = DataRepo.load(app)
        fun ids(code: String) = autoChecks(d.countries.first { it.code == code }).map { it.id }
        // Each country drops the checks that do not apply to it, but the remaining ids keep one
        // fixed order.
        assertEquals(listOf("roaming", "adapter", "volt", "money", "sos"), ids("US"))
        assertEquals(listOf("adapter", "sos"), ids("DE"))          // home: no roaming, 230 V, euro
        assertEquals(listOf("roaming", "adapter", "sos"), ids("FR"))
        assertEquals(listOf("roaming"), ids("TH"))                  // no country info
    }

    @Test fun travelPackIsWrittenIntoTheChosenDocument() {
        // The trip holds one ticked packing item and the SOS check marked done through its "chk:"
        // entry in done; the HTML shows both as ticked.
        val trip = trip("US", "New York", 3, 6).apply { items += PackItem("Reisepass", true); done += "chk:sos" }
        val a = start()
        Trips.add(a, trip)
        a.tab = MainActivity.Tab.TRIPS; a.tripId = trip.id; show(a)
        tap(a.container, t("💾 Reisepaket speichern"))
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(MainActivity.REQ_PACK, req.requestCode)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.action)
        assertEquals("text/html", req.intent.type)
        // The suggested file name joins the translated word and the city, with the space in New
        // York turned into a hyphen.
        assertEquals(t("Reisepaket") + "-New-York.html", req.intent.getStringExtra(Intent.EXTRA_TITLE))
        val doc = Uri.parse("content://documents.test/reisepaket.html")
        val out = ByteArrayOutputStream()
        // The content resolver shadow maps the document Uri to the byte stream, so returning
        // RESULT_OK with that Uri lets the activity write the HTML into it.
        shadowOf(a.contentResolver).registerOutputStream(doc, out)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(doc))
        val html = out.toString("UTF-8")
        assertTrue(html.startsWith("<!doctype html>"))
        assertTrue(html.contains("<h1>🇺🇸 New York</h1>"))
        assertTrue(html.contains("<li>☑ Reisepass</li>"))
        // The SOS line carries the emergency number from the US country info.
        assertTrue(html.contains("<li>☑ 🚨 " + t("Notruf merken: {0}", "911") + "</li>"))
        assertTrue(html.contains("href=\"https://play.google.com/store/apps/details?id=com.mta.mobileapp\""))
        assertEquals(t("Reisepaket gespeichert"), ShadowToast.getTextOfLatestToast())
    }

    @Test fun datesAreChangedAndTheTripDeletedFromTheTripMenu() {
        val trip = trip("FR", "Paris", 3, 6)
        val a = start()
        Trips.add(a, trip)
        tripsTab(a)
        longPress(a.container, "Paris")
        item(0)                       // "📅 Datum ändern"
        // Day 20 replaces the start, and the negative button of the following return dialog clears
        // the end to an empty string.
        pickDate(20)
        button(DialogInterface.BUTTON_NEGATIVE)  // "Ohne Rückfahrt"
        // The trip object passed to Trips.add is itself changed, so its fields can be checked
        // directly.
        assertEquals(PrideUtil.day(20) to "", trip.start to trip.end)
        assertTrue(File(a.filesDir, "trips.json").readText().contains(PrideUtil.day(20)))
        longPress(a.container, "Paris")
        item(1)                       // "🗑️ Reise löschen"
        // Deleting asks first; after the positive button the trip is gone from Trips and from the
        // screen.
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, Trips.count())
        assertTrue(texts(a.container).none { it == "Paris" })
    }

    @Test fun widgetShowsTheNextTripAndItsTapOpensIt() {
        val mgr = AppWidgetManager.getInstance(app)
        // Binds widget id 7 to TripWidget so the manager shadow keeps the views it receives.
        shadowOf(mgr).bindAppWidgetId(7, ComponentName(app, TripWidget::class.java))
        val ctl = launch()
        val a = ctl.get()
        val trip = trip("DE", "Berlin", 3, 6)
        Trips.add(a, trip)
        Trips.add(a, trip("FR", null, -9, -5))
        // The host asks for an update; the provider fills widget_trip off the main thread.
        TripWidget().apply { setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0)) }
            .onUpdate(app, mgr, intArrayOf(7))
        fun widget(): List<String> {
            val until = System.currentTimeMillis() + 5000
            while (shadowOf(mgr).getViewFor(7) == null && System.currentTimeMillis() < until) Thread.sleep(20)
            return texts(shadowOf(mgr).getViewFor(7)!!)
        }
        // The next trip is Berlin, since the France trip is past: flag and city, its date text,
        // and 0 of 5 apps ready.
        assertEquals(listOf("🇩🇪 Berlin", Trips.whenText(trip), t("{0} von {1} Apps bereit", 0, 5)), widget())
        shadowOf(mgr).getViewFor(7)!!.findViewById<View>(R.id.w_root)!!.performClick()
        a.tab = MainActivity.Tab.HOME
        // The intent started by the widget tap is delivered to the running activity, which
        // switches from HOME to the Trips tab on that trip.
        ctl.newIntent(shadowOf(app).nextStartedActivity); idle()
        assertEquals(MainActivity.Tab.TRIPS to trip.id, a.tab to a.tripId)

        // Without a trip ahead, onPause refreshes it to the start prompt; a tap opens the Trips tab.
        Trips.remove(a, trip.id)
        ctl.pause()
        val until = System.currentTimeMillis() + 5000
        // The old views stay in place until the refresh lands, so the loop waits for the second
        // line to change.
        while (widget()[1] != t("Keine Reise geplant") && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(listOf("🧳 " + t("Reisen"), t("Keine Reise geplant"), t("＋ Neue Reise")), widget())
        shadowOf(mgr).getViewFor(7)!!.findViewById<View>(R.id.w_root)!!.performClick()
        val tap = shadowOf(app).nextStartedActivity
        assertTrue(tap.getBooleanExtra(TripWidget.EXTRA_TRIPS_TAB, false))
        a.tab = MainActivity.Tab.HOME
        // With no trip ahead the tap carries EXTRA_TRIPS_TAB, and the activity opens the Trips tab
        // with no trip selected.
        ctl.newIntent(tap); idle()
        assertEquals(MainActivity.Tab.TRIPS to null, a.tab to a.tripId)
    }
}
