/*
 * Robolectric tests that drive MainActivity through the account features: a browser login answered
 * by a deep link, sync across fresh installs, a retry after a stale revision, refused login links,
 * signing out devices, logout, and event chat rooms. login() taps through the More tab, then
 * browserReturns() reads the started browser intent and delivers the matching deep link back.
 * idle() and poll() run a.io and the main looper, so background replies reach the screen before
 * the asserts. api() calls the account endpoints directly with a session token to read or change
 * server state. freshInstall() imitates another device by destroying the activity and wiping
 * files, preferences and loaded data.
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.brivoto.reiseapps.Drive.launch
import uk.brivoto.reiseapps.Drive.tap
import uk.brivoto.reiseapps.Drive.views

/** Account login, two-way sync, devices and chat rooms against the account stand-in.
 *  Every test logs in with its own random code, so it gets an account of its own. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /** UserData, Trips and the rooms cache live as long as the JVM: each test starts from an empty
     *  install, and a rooms load that an earlier test left with its reply unposted is not waited for. */
    @Before fun up() {
        val app = RuntimeEnvironment.getApplication()
        UserData.replaceAll(app, emptyMap()); Trips.replaceAll(app, emptyList())
        // The flag is private, so it is reset by reflection on its static field; the field name in
        // the string must follow any rename.
        Class.forName("uk.brivoto.reiseapps.EventsKt").getDeclaredField("roomsLoading")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    /**
     * A random UUID after the prefix, so no two tests share a code and thus an account.
     */
    private fun code() = "t-" + UUID.randomUUID()

    /** Waits for the activity's io work and what it posts back to the main thread. */
    private fun idle(a: MainActivity) = repeat(4) { a.io.submit {}.get(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Moves the main looper's clock five seconds ahead, so delayed callbacks due by then run, such
     * as the chat's next poll, then settles the io work they start.
     */
    private fun poll(a: MainActivity) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); idle(a) }

    /**
     * Fills the last EditText in layout order, unlike Drive.type, which picks by index.
     */
    private fun type(root: View, text: String) = (views(root).last { it is EditText } as EditText).setText(text)
    private fun confirm(a: MainActivity) {
        // Clicks the positive button of the most recently shown AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(a)
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun konto(a: MainActivity) = File(a.noBackupFilesDir, "konto.json")
    /**
     * Reads the session token from konto.json in noBackupFilesDir; other tests also read
     * loginState and loginBis from the same file.
     */
    private fun token(a: MainActivity) = JSONObject(konto(a).readText()).getString("token")

    /** The browser page that kontoLogin opened gives back the deep link with the login code. */
    private fun browserReturns(c: ActivityController<MainActivity>, code: String): String {
        // Reading nextStartedActivity consumes the browser intent; its URL must start with
        // Sync.LOGIN_URL and an s parameter.
        val url = shadowOf(c.get()).nextStartedActivity.dataString!!
        assertTrue(url, url.startsWith(Sync.LOGIN_URL + "?s="))
        // The state from the outgoing URL goes back unchanged, re-encoded, next to the test's
        // code. It is delivered through newIntent, as to an activity that is already running.
        val link = "laf://anmeldung?code=$code&s=" + Uri.encode(Uri.parse(url).getQueryParameter("s"))
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idle(c.get())
        return link
    }
    private fun login(c: ActivityController<MainActivity>, code: String): String {
        // The tab bar children follow Tab order, so the ordinal picks the More tab.
        c.get().nav.getChildAt(MainActivity.Tab.MORE.ordinal).performClick()
        tap(c.get().container, t("Anmelden"))
        return browserReturns(c, code)
    }

    /** What a second install starts from: no files, no preferences, nothing loaded. */
    private fun freshInstall(c: ActivityController<MainActivity>) {
        val a = c.get()
        // Pausing first and idling lets the onPause upload finish before the activity is stopped
        // and destroyed.
        c.pause(); idle(a); c.stop().destroy()
        // These objects outlive the activity in the JVM, so they are emptied to match a new
        // install.
        UserData.replaceAll(a, emptyMap()); Trips.replaceAll(a, emptyList())
        a.filesDir.deleteRecursively(); a.noBackupFilesDir.deleteRecursively()
        // commit() writes synchronously, so the next launch sees empty preferences.
        a.prefs.edit().clear().commit()
    }

    private fun api(method: String, path: String, token: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val con = URL("https://konto.example/api/konto$path").openConnection() as HttpURLConnection
        con.requestMethod = method
        con.setRequestProperty("X-LAF", "1"); con.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { con.doOutput = true; con.outputStream.use { it.write(body.toString().toByteArray()) } }
        // Status codes from 400 up are read from the error stream; both bodies must be JSON, or
        // the parse throws.
        val s = if (con.responseCode < 400) con.inputStream else con.errorStream
        return con.responseCode to JSONObject(s.bufferedReader().readText())
    }

    @Test fun loginThenANoteWrittenOnOneInstallAppearsOnASecond() {
        val code = code()
        val c1 = launch(); val a = c1.get()
        login(c1, code)
        // A login shows this toast after its first sync, and the More screen then offers a manual
        // sync.
        assertEquals(t("Angemeldet und abgeglichen"), toast())
        assertTrue(texts(a.container).contains(t("Jetzt abgleichen")))
        val app = a.data.countries.first { it.code == "DE" }.apps.first()
        a.openDetail(app, false)
        val note = "Kundennummer " + UUID.randomUUID()
        type(a.container, note)
        freshInstall(c1)                       // onPause uploads the note

        val c2 = launch(); val b = c2.get()
        // The second install has no entry before login, so a note found later can only come from
        // sync.
        assertNull(UserData.get(app))
        login(c2, code)
        b.openDetail(app, false)
        assertTrue(views(b.container).any { it is EditText && it.text.toString() == note })
    }

    @Test fun syncMergesTripsFavouritesHiddenPlacesAndStarsBothWays() {
        val code = code()
        val c1 = launch(); val a = c1.get()
        login(c1, code)
        val de = a.data.countries.first { it.code == "DE" }
        val app = de.apps.first()
        val csd = a.data.prides.first { it.name == "CSD Berlin" }
        // Creates one item of each synced kind, a trip, an entry, a favourite, a hidden city and a
        // star, before the manual sync.
        Trips.add(a, Trip(Trips.newId(), "FR", "Paris"))
        UserData.put(a, app, true, "ich@example.org", "")
        a.toggleFav(de, de.cities[0]); a.setHidden("hiddenCities", a.cityId(de, de.cities[1]), true)
        EventNotify.toggleStar(a, csd)
        tap(a.container, t("Jetzt abgleichen")); idle(a)
        assertEquals(t("Abgeglichen"), toast())
        freshInstall(c1)

        val c2 = launch(); val b = c2.get()
        Trips.add(b, Trip(Trips.newId(), "TH", "Bangkok"))   // made before this install logs in
        login(c2, code)
        // Trips from both installs are merged, not replaced.
        assertEquals(setOf("FR", "TH"), Trips.all().map { it.code }.toSet())
        assertTrue(b.isFav(de, de.cities[0]))
        // Hidden city keys join the country code and city name with "|", as the expected set
        // shows.
        assertEquals(setOf("DE|Hamburg"), b.hiddenSet("hiddenCities"))
        assertTrue(EventNotify.starred(b, csd))
        assertEquals("ich@example.org", UserData.get(app)?.account)
        UserData.put(b, app, false, "", "")                   // deleted here
        EventNotify.toggleStar(b, csd)
        freshInstall(c2)

        val c3 = launch(); val d = c3.get()
        login(c3, code)
        // The deletion and unstar made on the second install win over the first install's older
        // values.
        assertEquals(setOf("FR", "TH"), Trips.all().map { it.code }.toSet())
        assertTrue(d.isFav(de, de.cities[0]))
        assertNull(UserData.get(app))
        assertFalse(EventNotify.starred(d, csd))
    }

    @Test fun staleRevisionIsMergedAgainAndRetried() {
        val c = launch(); val a = c.get()
        login(c, code())
        val token = token(a)
        val app = a.data.countries.first { it.code == "DE" }.apps.first()
        UserData.put(a, app, true, "", "")
        // Makes the hook below fire only once, so later preference reads pass straight through.
        var other = true
        // Between this sync's GET and PUT the web version saves an entry of its own.
        val ctx = object : ContextWrapper(a.applicationContext) {
            override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences {
                // The first preferences read that Sync.run makes through this context is where the
                // competing server write is inserted.
                if (other) {
                    other = false
                    val cur = api("GET", "/daten", token).second
                    val d = cur.getJSONObject("daten")
                    d.getJSONObject("entries").put("name:web", JSONObject().put("name", "Web")
                        .put("notes", "vom Web").put("updated", System.currentTimeMillis()))
                    // The PUT uses the current rev, so it is accepted and moves the server
                    // revision past the one this sync has read.
                    assertEquals(200, api("PUT", "/daten", token, JSONObject().put("rev", cur.getInt("rev")).put("daten", d)).first)
                }
                return super.getSharedPreferences(name, mode)
            }
        }
        // The sync still reports success after merging the web entry and retrying.
        assertTrue(Sync.run(ctx, true))
        assertEquals("vom Web", UserData.all()["name:web"]?.notes)
        val server = api("GET", "/daten", token).second
        // Pins how many writes landed, including the web edit and the retried sync.
        assertEquals(3, server.getInt("rev"))
        val entries = server.getJSONObject("daten").getJSONObject("entries")
        assertTrue(entries.getJSONObject(UserData.keyOf(app)).getBoolean("registered"))
        assertTrue(entries.has("name:web"))
    }

    @Test fun wrongExpiredOrUsedLoginStateIsRefused() {
        val c = launch(); val a = c.get()
        val refused = t("Anmeldung abgelaufen, bitte noch einmal.")
        a.nav.getChildAt(MainActivity.Tab.MORE.ordinal).performClick()
        tap(a.container, t("Anmelden"))
        // Consumes the browser intent so the link below is the only input.
        shadowOf(a).nextStartedActivity
        // The state "falsch" matches no pending login.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("laf://anmeldung?code=${code()}&s=falsch"))); idle(a)
        assertEquals(refused, toast()); assertFalse(Sync.loggedIn(a))
        // A state older than 15 minutes
        val s = JSONObject(konto(a).readText())
        // Sets the expiry 1 ms in the past, so only the age of a real state is being tested.
        konto(a).writeText(s.put("loginBis", System.currentTimeMillis() - 1).toString())
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("laf://anmeldung?code=${code()}&s=" + Uri.encode(s.getString("loginState"))))); idle(a)
        assertEquals(refused, toast()); assertFalse(Sync.loggedIn(a))
        // A link that was used once
        val link = login(c, code())
        val token = token(a)
        // Replays a link that already logged in; the stored token must stay the same.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))); idle(a)
        assertEquals(refused, toast()); assertEquals(token, token(a))
    }

    @Test fun devicesListSignsOneOutWhichIsLoggedOutAtItsNextSync() {
        val code = code()
        val c = launch(); val a = c.get()
        login(c, code); val first = token(a)
        // Logging in again with the same code creates a second session on the same account.
        a.kontoLogin(); browserReturns(c, code) // the same account on a second device
        tap(a.container, t("Angemeldete Geräte")); idle(a)
        val list = ShadowAlertDialog.getLatestAlertDialog()
        val rows = texts(list.window!!.decorView)
        // The list marks the current session with "Dieses Gerät".
        assertTrue(rows.toString(), rows.contains(t("App") + " · " + t("Dieses Gerät")))
        tap(list.window!!.decorView, t("Abmelden"))
        confirm(a)
        assertEquals(t("Gerät abgemeldet"), toast())
        // After the sign-out no row offers "Abmelden", so only this device's row is left.
        assertFalse(texts(list.window!!.decorView).contains(t("Abmelden")))

        // Puts back the first, signed-out token with nothing else, so the next sync runs as that
        // device.
        konto(a).writeText(JSONObject().put("token", first).toString())   // the signed-out device syncs
        tap(a.container, t("Jetzt abgleichen")); idle(a)
        assertFalse(Sync.loggedIn(a))
        val more = texts(a.container)
        assertTrue(more.toString(), more.contains(t("Abgemeldet. Bitte neu anmelden.")) && more.contains(t("Anmelden")))
    }

    @Test fun abmeldenEndsTheSessionOnTheServer() {
        val c = launch(); val a = c.get()
        login(c, code()); val token = token(a)
        tap(a.container, t("Abmelden"))
        confirm(a)
        assertEquals(t("Abgemeldet"), toast())
        assertTrue(texts(a.container).contains(t("Anmelden")))
        // The server answers 401 for the ended session's token.
        assertEquals(401, api("GET", "/sitzungen", token).first)
    }

    @Test fun chatReadsWithoutAccountAsksToLogInAndForANameThenSendsAndDeletes() {
        val c = launch(); val a = c.get()
        // A random name gives a room no earlier test has written to.
        val pr = Pride("Test " + UUID.randomUUID(), "Berlin", "DE", 52.5, 13.4, "2027-07-01", "2027-07-01", 0, "", "", "Berlin")
        a.openChat(pr); idle(a)
        val chat = ShadowDialog.getLatestDialog().window!!.decorView
        // Without an account the chat has no send button.
        assertFalse(texts(chat).contains(t("Senden")))
        tap(chat, t("🔐 Anmelden"))
        browserReturns(c, code())
        poll(a)                                  // the next poll knows the account, which has no name
        type(chat, "Anna")
        poll(a)                                  // an unchanged account from a poll keeps the typed name
        tap(chat, t("Speichern")); idle(a)
        for (m in listOf("eins", "zwei")) { type(chat, m); tap(chat, t("Senden")); idle(a) }
        poll(a)
        assertEquals(listOf("Anna", "eins", "Anna", "zwei"), texts(chat).filter { it in setOf("Anna", "eins", "zwei") })
        // Deletes the first message in layout order, "eins".
        tap(chat, t("Löschen"), 0); confirm(a)
        poll(a)
        assertFalse(texts(chat).contains("eins"))

        Sync.logout(a); poll(a)                  // reading works without an account
        val read = texts(chat)
        assertTrue(read.toString(), read.contains("zwei") && read.contains(t("🔐 Anmelden")) && !read.contains(t("Löschen")))
    }

    @Test fun roomsTabListsARoomWithMessagesAndAnotherAccountReportsOne() {
        val c = launch(); val a = c.get()
        val bear = a.data.prides.first { it.name == "Hamburg Bear Weekend" }
        val text = "Hallo " + UUID.randomUUID()
        login(c, code())
        a.openChat(bear); idle(a)
        var chat = ShadowDialog.getLatestDialog().window!!.decorView
        type(chat, "Ben"); tap(chat, t("Speichern")); idle(a)
        type(chat, text); tap(chat, t("Senden")); idle(a)
        ShadowDialog.getLatestDialog().dismiss()

        // A new random code logs in as another account.
        Sync.logout(a); login(c, code())         // another account
        a.nav.getChildAt(MainActivity.Tab.ROOMS.ordinal).performClick()
        tap(a.container, t("🔄 Aktualisieren")); idle(a)
        tap(a.container, "💬 " + bear.name); idle(a)
        chat = ShadowDialog.getLatestDialog().window!!.decorView
        val before = texts(chat)
        val mine = before.indexOf(text)
        assertTrue(before.toString(), mine > 0)
        // Counts the "Melden" buttons laid out before the message text; tapping index n - 1 picks
        // the nearest one above it, which the test takes as that message's button.
        val n = before.subList(0, mine).count { it == t("Melden") }
        tap(chat, t("Melden"), n - 1)
        confirm(a)
        assertEquals(t("Danke, die Meldung ist angekommen."), toast())
        poll(a)
        // After the report, the next poll no longer shows the message.
        assertFalse(texts(chat).contains(text))
    }
}
