/*
 * Drives the Events tab through Robolectric. Before each test, the bundled event data is copied
 * with its dates rewritten relative to today, and Germany and Berlin are stored as the chosen
 * place. Each test then taps through the UI and checks visible texts, stored preferences, started
 * intents, scheduled jobs, notifications and widget views. prides() is the shared way in, opening
 * the tab in Pride mode. shown() reduces the screen to Pride names in display order, so list
 * assertions also check sorting. Several tests mix UI steps with direct calls into EventNotify,
 * EventNotifyJob and EventsWidget, relying on preferences the tab writes while shown.
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.brivoto.reiseapps.Drive.dialog
import uk.brivoto.reiseapps.Drive.find
import uk.brivoto.reiseapps.Drive.idle
import uk.brivoto.reiseapps.Drive.item
import uk.brivoto.reiseapps.Drive.start
import uk.brivoto.reiseapps.Drive.tap
import uk.brivoto.reiseapps.Drive.views
import uk.brivoto.reiseapps.Drive.waitFor

/** Events and Prides, calendar subscription, suggestions, the map, notifications, widget. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * Both are getters, so the application and its preferences are looked up again on every use
     * instead of being captured when the test instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Catalog.prefs(app)

    /** The shipped dataset in a newer version, with its Prides moved next to today: CSD Berlin and
     *  NYC Pride tomorrow, Hamburg Pride in 3 days, Paris in 30; Folsom Europe (Berlin) in 10. */
    @Before fun dataset() {
        // Keys are date strings as they appear in the asset. An Int value is turned into a date by
        // PrideUtil.day, and any other value is inserted as written. Changing an offset changes
        // the expected lists, dates and notifications throughout the tests below.
        val moves = mapOf("2026-12-01" to "9999-01-01", "2027-07-24" to 1, "2027-06-27" to 1, "2027-08-07" to 3,
            "2027-06-26" to 30, "2027-09-10" to 10, "2027-09-12" to 12, "2027-11-22" to 50, "2027-12-23" to 55)
        var text = app.assets.open("data.json").bufferedReader().readText()
        // String.replace works on the whole JSON text, so every occurrence of a key moves, not
        // only event dates. mapOf keeps insertion order, so the replacements run as listed, and a
        // result equal to a later key would be moved a second time.
        for ((from, to) in moves) text = text.replace(from, if (to is Int) PrideUtil.day(to) else to.toString())
        // JUnit runs this before every test, so each test writes a fresh edited copy into filesDir
        // and no test can leave a changed dataset behind for the next.
        File(app.filesDir, "data.json").writeText(text)
        // commit() writes synchronously, so the place is stored before start(). Germany gives the
        // Germany-only default list, and Berlin is the centre for the radius filter and the notify
        // position.
        prefs.edit().putString("country", "DE").putString("city", "Berlin").commit()
    }

    /** The Events tab in Pride mode. */
    private fun prides(): MainActivity {
        val a = start()
        // The nav child is picked by Tab.EVENTS.ordinal, so this needs the bottom bar's children
        // to be in the same order as the Tab enum.
        a.nav.getChildAt(MainActivity.Tab.EVENTS.ordinal).performClick()
        tap(a.container, t("🏳️‍🌈 Pride & CSD"))
        return a
    }
    /**
     * Keeps only texts equal to a Pride name in the loaded data, in the order they appear in the
     * container, so equality checks on the result also check the sort order; any other view with
     * the same text is counted too.
     */
    private fun shown(a: MainActivity) = texts(a.container).filter { s -> a.data.prides.any { it.name == s } }

    @Test fun aContinentLeftWithoutEventsFallsBackToWorldwideInTheHeaderToo() {
        val a = prides()
        // The chip label carries the number of Prides on that continent; picking it puts Asia's
        // name into the header.
        tap(a.container, "${Continents.ICONS["AS"]} ${Continents.name("AS")} (1)")   // Bangkok Pride
        assertTrue(texts(a.container).contains(Continents.name("AS")))
        tap(a.container, t("Nächste 7 Tage"))   // Bangkok has no date yet, so Asia drops out
        // Once the time filter leaves Asia without an event, its name has to vanish from the
        // screen and the header must read worldwide instead.
        assertFalse(texts(a.container).contains(Continents.name("AS")))
        assertTrue(texts(a.container).contains(t("Weltweit")))
    }

    @Test fun filtersNarrowTheEventsAndAreRemembered() {
        val a = prides()
        assertEquals(listOf("CSD Berlin", "Hamburg Pride"), shown(a))   // Germany only
        tap(a.container, t("Nächste 7 Tage"))
        // The time filter is stored as a number of days under evZeit.
        assertEquals(7, prefs.getInt("evZeit", 0))
        assertTrue(texts(a.container).contains(t("{0} Termine", 2)))
        tap(a.container, t("Heute"))
        assertTrue(texts(a.container).contains(t("{0} Termine", 0)))
        assertTrue(texts(a.container).contains(t("Nichts gefunden. Versuch es mit dem Namen der Stadt oder des Landes.")))
        tap(a.container, t("Filter zurücksetzen"))
        // The default -9 differs from the expected value, so this passes only if reset writes 0
        // rather than removing the key.
        assertEquals(0, prefs.getInt("evZeit", -9))
        // The radius counts from Berlin, the chosen city with a Pride.
        tap(a.container, t("bis {0} km", 100))
        // Hamburg lies farther than 100 km from Berlin and drops out.
        assertEquals(listOf("CSD Berlin"), shown(a))
        tap(a.container, t("Jede Entfernung"))
        tap(a.container, t("🌍 Weltweit"))
        // Worldwide is stored as the region value welt.
        assertEquals("welt", prefs.getString("evRegion", null))
        assertTrue(shown(a).containsAll(listOf("CSD Berlin", "NYC Pride March", "Marche des Fiertés Paris")))
        tap(a.container, "⭐ " + t("Gemerkt"))
        assertTrue(texts(a.container).contains(t("Noch nichts gemerkt. Tippe bei einem Termin auf ☆.")))
        // Festivals have categories.
        tap(a.container, t("🎉 Veranstaltungen"))
        tap(a.container, "⭐ " + t("Gemerkt"))
        // Category chips show a count; (1) means exactly one festival in that category is left by
        // the other filters.
        tap(a.container, PrideUtil.katName("fetish") + " (1)")
        assertEquals("fetish", prefs.getString("evKat", null))
        assertTrue(texts(a.container).contains("Folsom Europe"))
        assertFalse(texts(a.container).contains("Queerer Weihnachtsmarkt"))
    }

    @Test fun searchFindsNamesAliasesAndCountriesWithoutAccents() {
        val a = prides()
        tap(a.container, t("🌍 Weltweit"))
        // The search box is the first EditText in the tab.
        val box = views(a.container).filterIsInstance<EditText>().first()
        // The pairs cover an accent-free spelling, an alias, a German country name, and a city
        // plus country in one query; each must leave exactly one hit, which is why the region is
        // set to worldwide first.
        for ((q, hit) in listOf("marche des fiertes" to "Marche des Fiertés Paris", "Berlin Pride" to "CSD Berlin",
                "Frankreich" to "Marche des Fiertés Paris", "hamburg deutschland" to "Hamburg Pride")) {
            box.setText(q); idle()
            // q is the assertion message, so a failure names the query that went wrong.
            assertEquals(q, listOf(hit), shown(a))
        }
        box.setText("")
        // Clearing the text brings the full worldwide list back.
        assertTrue(shown(a).size >= 4)
    }

    @Test fun monthViewShowsTheDaysWithEventsAndSwipesOn() {
        val a = prides()
        tap(a.container, t("📅 Monatsansicht"))
        // The month view is a dialog holding a SwipeScrollView; all later checks and the swipe go
        // to that view.
        val sheet = views(dialog().window!!.decorView).filterIsInstance<SwipeScrollView>().first()
        // LLLL is the stand-alone month name, formatted in the app's locale so it matches the
        // sheet's header.
        val month = SimpleDateFormat("LLLL yyyy", I18n.locale())
        // Tomorrow is used because CSD Berlin was moved there, so at a month's end the sheet must
        // open on the month of the event, not of today.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        assertTrue(texts(sheet).contains(month.format(c.time)))
        // A day cell's text is the day number, a newline and ● when the day has events; tapping it
        // lists that day's events.
        tap(sheet, "${c.get(Calendar.DAY_OF_MONTH)}\n●")
        assertTrue(texts(sheet).contains("CSD Berlin"))
        // A swipe to the left turns to the next month.
        val t0 = SystemClock.uptimeMillis()
        // Down at x=600, move to 400, up at 100 within 40 ms: a 500 px drag to the left at fixed
        // y, all sharing the down time t0.
        for ((dt, action, x) in listOf(Triple(0, MotionEvent.ACTION_DOWN, 600f), Triple(20, MotionEvent.ACTION_MOVE, 400f),
                Triple(40, MotionEvent.ACTION_UP, 100f)))
            sheet.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + dt, action, x, 300f, 0))
        c.add(Calendar.MONTH, 1)
        assertTrue(texts(sheet).contains(month.format(c.time)))
        // CSD Berlin now lies in the previous month, so its name must be gone.
        assertFalse(texts(sheet).contains("CSD Berlin"))
    }

    @Test fun starredEventTomorrowIsNotifiedByTheScheduledJob() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val a = prides()
        val js = app.getSystemService(JobScheduler::class.java)!!
        // No job is pending before the first star, so the schedule checked below comes from
        // starring.
        assertNull(js.getPendingJob(4712))
        find(a.container, "☆")!!.performClick(); idle()             // CSD Berlin, tomorrow
        // A star is kept as name|country code|date.
        assertEquals(setOf("CSD Berlin|DE|" + PrideUtil.day(1)), EventNotify.stars(app))
        val job = js.getPendingJob(4712)!!
        assertEquals(ComponentName(app, EventNotifyJob::class.java), job.service)
        // The job must repeat and, being persisted, survive a reboot.
        assertTrue(job.isPeriodic && job.isPersisted)
        val svc = Robolectric.buildService(EventNotifyJob::class.java).create().get()
        // onStartJob is called directly with parameters carrying only the job id. Returning true
        // means the work continues in the background, so the test waits for jobFinished before
        // reading notifications.
        assertTrue(svc.onStartJob(JobParameters(null, "", 4712, PersistableBundle(), null, null, 0,
            false, false, false, null, null, null)))
        waitFor { shadowOf(svc).isJobFinished }
        // single() fails on zero as well as on more than one notification.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("events_nah", n.channelId)
        assertEquals("⭐ CSD Berlin", n.extras.getString("android.title"))
        assertEquals(t("Morgen in {0} – du hast dir den Termin gemerkt.", "Berlin"), n.extras.getString("android.text"))
        // Without a star and without a radius the job goes again.
        find(a.container, "★")!!.performClick(); idle()
        assertNull(js.getPendingJob(4712))
    }

    @Test fun nearEventIsNotifiedOnceWithinTheChosenRadius() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val a = prides()    // the Events tab keeps Berlin's position for the job
        // 52.52 is compared with a tolerance of 0.01, as the stored value is a float.
        assertEquals(52.52f, prefs.getFloat("evNotifyLat", 0f), 0.01f)
        tap(a.container, t("🔔 Hinweis in der Nähe"))
        item(1)                                                    // "bis 50 km"
        // km() reads back the radius picked from the list.
        assertEquals(50, EventNotify.km(app))
        // A radius alone is enough to schedule the job, with nothing starred.
        assertTrue(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(4712) != null)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // run() is called directly, without going through the job service.
        EventNotify.run(app)
        // CSD Berlin starts tomorrow nearby; NYC Pride starts tomorrow too, but far away.
        val n = shadowOf(nm).allNotifications.single()
        // The title of a nearby event begins with the mode label.
        assertEquals("🏳️‍🌈 Pride & CSD · CSD Berlin", n.extras.getString("android.title"))
        assertEquals(t("Beginnt morgen in {0}, {1} von dir.", "Berlin", t("unter 10 km")), n.extras.getString("android.text"))
        nm.cancelAll()
        EventNotify.run(app)                                       // once per event and day
        // Running again the same day posts nothing, even after cancelAll cleared the shown
        // notifications.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test fun calendarSubscriptionHandsTheFeedOn() {
        val a = prides()
        tap(a.container, t("🔔 Kalender abonnieren"))
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()   // only Germany
        // Each item(n) picks the n-th entry of the chooser that follows. Entry 0 hands the webcal
        // feed for DE, URL-encoded as the cid parameter, to a web calendar page.
        item(0)
        assertEquals(Uri.parse("https://calendar.google.com/calendar/r?cid=" + Uri.encode("webcal://places-app.example/pride/DE.ics")),
            shadowOf(a).nextStartedActivity.data)
        tap(a.container, t("🔔 Kalender abonnieren"))
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle()    // worldwide
        // Entry 1 opens the worldwide webcal feed directly with ACTION_VIEW.
        item(1)
        val other = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("webcal://places-app.example/pride.ics"), other.action to other.data)
        // Festivals have one feed; the link is copied.
        tap(a.container, t("🎉 Veranstaltungen"))
        tap(a.container, t("🔔 Kalender abonnieren"))
        // For festivals no region dialog comes first; entry 2 copies the feed address to the
        // clipboard and confirms with a toast.
        item(2)
        assertEquals("https://places-app.example/festivals.ics",
            app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(t("Link kopiert"), ShadowToast.getTextOfLatestToast())
    }

    @Test fun suggestionIsCheckedThenPostedAndTheServersErrorShown() {
        val a = prides()
        tap(a.container, "📝 " + t("Termin vorschlagen"))
        val form = dialog() as AlertDialog
        // Destructuring takes the first three EditTexts in layout order: name, city, link.
        val (name, city, link) = views(form.window!!.decorView).filterIsInstance<EditText>()
        // Toasts are reset before each click and the helper waits for a new one, since the answer
        // to a post arrives asynchronously.
        fun send(): String? {
            ShadowToast.reset()
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals(t("Name und Stadt fehlen"), send())
        // nanoTime makes the name different on every run.
        name.setText("Testparty ${System.nanoTime()}"); city.setText("Berlin")
        assertEquals(t("Datum fehlt"), send())
        tap(form.window!!.decorView, "＋ " + t("Datum wählen"))
        (dialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(t("Bitte einen Link zur Seite des Veranstalters (https://…) angeben"), send())
        // The app's check lets a no-break space through, the server does not: its text is shown.
        link.setText("https://example.org/a\u00a0b")
        // The server's message ends with a full stop and the app's own does not, so this shows the
        // text came from the server.
        assertEquals("Bitte einen Link zur Seite des Veranstalters (https://…) angeben.", send())
        // An error keeps the form open; success closes it.
        assertTrue(form.isShowing)
        link.setText("https://example.org/party")
        assertEquals("🙏 " + t("Danke! Wir schauen uns den Termin an."), send())
        assertFalse(form.isShowing)
    }

    @Test fun eventsMapLoadsLeafletWithTheEventsAndFollowsItsLinks() {
        val a = prides()
        tap(a.container, t("🗺️ Karte"))
        val map = dialog()
        // Two events match the Germany-only filter, so two are counted on the map.
        assertTrue(texts(map.window!!.decorView).contains(t("🗺️ {0} Termine auf der Karte", 2)))
        val web = views(map.window!!.decorView).filterIsInstance<WebView>().single()
        val page = shadowOf(web).lastLoadDataWithBaseURL
        // The page is loaded with the leaflet asset folder as base URL, so the relative script src
        // resolves to the bundled leaflet.js.
        assertEquals("file:///android_asset/leaflet/", page.baseUrl)
        assertTrue(page.data.contains("<script src=\"leaflet.js\"></script>"))
        // Events are embedded as JSON objects whose name key is n.
        assertTrue(page.data.contains("\"n\":\"CSD Berlin\"") && page.data.contains("\"n\":\"Hamburg Pride\""))
        // Opening the asset throws if leaflet.js is not bundled.
        app.assets.open("leaflet/leaflet.js").close()
        // Feeds a fake main-frame GET request to the page's WebViewClient; true means the app
        // handled the link itself.
        fun link(u: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // i is the index into the events on the map: 1 is Hamburg Pride, whose website is opened.
        assertTrue(link("laf://web?i=1"))
        assertEquals(Uri.parse("https://hamburg-pride.de"), shadowOf(a).nextStartedActivity.data)
        // The chat link for index 0 closes the map and opens a dialog about CSD Berlin.
        assertTrue(link("laf://chat?i=0")); idle()
        assertFalse(map.isShowing)
        assertTrue(texts(dialog().window!!.decorView).contains("💬 CSD Berlin"))
    }

    @Test fun eventsWidgetListsStarredThenNearEvents() {
        val mgr = AppWidgetManager.getInstance(app)
        // Widget id 9 is bound to EventsWidget so its views can be read back.
        shadowOf(mgr).bindAppWidgetId(9, ComponentName(app, EventsWidget::class.java))
        // Reads the title and the three rows; null until the widget has been updated once.
        fun rows() = shadowOf(mgr).getViewFor(9)?.let { v ->
            listOf(R.id.we_title, R.id.we_1, R.id.we_2, R.id.we_3).map { v.findViewById<TextView>(it)!!.text.toString() } }
        // A receiver built by hand is outside a broadcast, so a PendingResult is attached before
        // onUpdate runs.
        EventsWidget().apply { setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0)) }
            .onUpdate(app, mgr, intArrayOf(9))
        waitFor { rows() != null }
        // Row 1 holds the hint while no position is stored.
        assertEquals(t("Öffne einmal den Tab Events, damit das Widget deinen Ort kennt."), rows()!![1])
        // The Events tab keeps the position and refreshes the widget; a star puts Hamburg first.
        val a = prides()
        waitFor { rows()!![1] == t("Morgen") + " · CSD Berlin · Berlin" }
        Thread.sleep(300)   // the refreshes from before the star are done
        // The second ☆ in the Germany list belongs to Hamburg Pride, after CSD Berlin.
        views(a.container).filter { it is TextView && it.text == "☆" }[1].performClick(); idle()
        // Turns a yyyy-MM-dd value from PrideUtil.day into dd.MM. by slicing characters 8–9 and
        // 5–6.
        fun day(n: Int) = PrideUtil.day(n).let { "${it.substring(8, 10)}.${it.substring(5, 7)}." }
        // Starred events come first with ⭐ even when later, and the near events follow by date;
        // only three rows are shown.
        val want = listOf("🎉 " + t("Termine in deiner Nähe"), "⭐ ${day(3)} · Hamburg Pride · Hamburg",
            t("Morgen") + " · CSD Berlin · Berlin", "${day(10)} · Folsom Europe · Berlin")
        waitFor { rows() == want }
        // Tapping the widget's root opens MainActivity.
        shadowOf(mgr).getViewFor(9)!!.findViewById<View>(R.id.we_root)!!.performClick()
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)
    }
}
