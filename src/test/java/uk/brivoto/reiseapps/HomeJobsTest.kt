/*
 * Drives the home screens in Robolectric against the bundled catalogue. It covers browsing
 * continents, countries and places; hiding and favouring them; search and category tiles; per-app
 * notes that must survive a new process; region-locked apps; how an app or a store is opened;
 * where app icons come from; and matching stored entries to apps. Each test begins with
 * freshProcess() and Drive.quiet(), then taps through visible texts and checks the screen,
 * preferences, userdata.json and started intents. install() fakes an installed package with a
 * launcher activity. Texts are English unless a test sets a locale qualifier.
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.LruCache
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.Locale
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
import uk.brivoto.reiseapps.Drive.dialog
import uk.brivoto.reiseapps.Drive.find
import uk.brivoto.reiseapps.Drive.freshProcess
import uk.brivoto.reiseapps.Drive.idle
import uk.brivoto.reiseapps.Drive.launch
import uk.brivoto.reiseapps.Drive.longPress
import uk.brivoto.reiseapps.Drive.pick
import uk.brivoto.reiseapps.Drive.prefs
import uk.brivoto.reiseapps.Drive.start
import uk.brivoto.reiseapps.Drive.tap
import uk.brivoto.reiseapps.Drive.type
import uk.brivoto.reiseapps.Drive.views
import uk.brivoto.reiseapps.Drive.waitFor

/** Browse countries and cities, hide and show, favourites, search, app detail with notes,
 *  opening an app or its store, app icons, the assign screen. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @Before fun quiet() {
        freshProcess()
        Drive.quiet()
    }

    private fun install(pkg: String) {
        // Registers the package with a launcher activity named pkg.Main, so the app counts it as
        // installed and a launch intent resolves to that component.
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        pm.addOrUpdateActivity(ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" })
        pm.addIntentFilterForActivity(ComponentName(pkg, "$pkg.Main"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test fun browseContinentsCountriesAndAPlace() {
        val a = start()
        // The bare numbers are the counts shown next to those two rows.
        assertTrue(texts(a.container).containsAll(listOf("Useful worldwide", "9", "All countries and cities", "29", "Germany")))
        tap(a.container, "Europe")                                   // folds shut, and stays so
        assertNull(find(a.container, "Germany"))
        // Folding writes the open-continents set; an empty set, not a missing key, is what keeps
        // Europe shut.
        assertEquals(emptySet<String>(), prefs().getStringSet("openConts", null))
        tap(a.container, "Europe")
        // The filter matches city names too: ham keeps Germany through Hamburg and hides France.
        type(a.container, "ham")                                      // the country filter
        assertTrue(texts(a.container).containsAll(listOf("Germany", "Hamburg")))
        assertNull(find(a.container, "France"))
        type(a.container, "zzz")
        assertTrue(texts(a.container).contains("No country or city found."))
        type(a.container, "ham")
        tap(a.container, "Hamburg")                                   // setPlace: the place overview
        val hh = texts(a.container)
        assertTrue(hh.toString(), hh.containsAll(listOf("‹  Germany", "Hamburg", "Transport", "🏙️ MORE CITIES (1)", "Berlin")))
        // In a clean process none of Hamburg's 12 apps is installed.
        assertTrue(hh.contains("✓ 0 of 12 apps installed · 12 in Play Store"))
        tap(a.container, "Berlin")                                    // other cities
        assertEquals("Berlin", a.city?.name)
        // The card header has two spaces and the anchor chip one; the test relies on that
        // difference to hit each.
        tap(a.container, "ℹ️  Good to know")                          // fold the info card shut …
        assertNull(find(a.container, "Emergency number"))
        tap(a.container, "ℹ️ Good to know")                           // … its anchor chip opens it again
        assertTrue(prefs().getBoolean("infoOpen", false) && find(a.container, "Emergency number") != null)
        // Back out through both breadcrumb chips and clear the filter before opening the list of
        // all countries.
        tap(a.container, "‹  Germany"); tap(a.container, "‹  Countries")
        type(a.container, "")
        tap(a.container, "All countries and cities")
        assertTrue(texts(a.container).containsAll(listOf("All countries", "26 apps · Data from Dec 1, 2026")))
    }

    @Test fun hideAndShowCountryCityAndContinent() {
        val a = start()
        // A long-press opens a dialog titled with the place; pick selects its hide entry.
        longPress(a.container, "France"); pick(dialog("France"), "🙈 Hide")
        assertNull(find(a.container, "France"))
        tap(a.container, "🙈 Hidden (1)"); tap(a.container, "Show")
        assertTrue(find(a.container, "France") != null && find(a.container, "🙈 Hidden (1)") == null)
        // 2 🏙️ ▾ opens Germany's city box; after hiding Hamburg it reads 1 and ▴, because the box
        // stays open.
        tap(a.container, "2 🏙️ ▾"); longPress(a.container, "Hamburg"); pick(dialog("Hamburg"), "🙈 Hide")
        assertTrue(find(a.container, "Hamburg") == null && find(a.container, "1 🏙️ ▴") != null)
        // Hidden cities are stored as country code|city name.
        assertEquals(setOf("DE|Hamburg"), prefs().getStringSet(HID_CITY, null))
        assertTrue(texts(a.container).contains("🇩🇪 Hamburg"))           // the box is still open
        tap(a.container, "Show")
        assertTrue(find(a.container, "Hamburg") != null)
        // The first 👁 on screen is taken as Europe's, so this depends on Europe being the first
        // continent with that button.
        views(a.container, TextView::class.java).first { it.text == "👁" }.performClick(); idle()   // Europe's 👁
        dialog("Hide Europe?").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(find(a.container, "Germany") == null && find(a.container, "Europe") == null)
        type(a.container, "germ")                                     // search still finds it
        // Hidden countries are still found by search, marked (hidden).
        assertTrue(texts(a.container).contains("Germany  (hidden)"))
        type(a.container, "")
        tap(a.container, "Show")
        assertTrue(find(a.container, "Germany") != null)
    }

    @Test fun favouritesSection() {
        val a = start()
        longPress(a.container, "France"); pick(dialog("France"), "☆ Add to favourites")
        // Favourites are stored as a string of country codes; with one favourite it is just FR.
        assertEquals("FR", prefs().getString("favs", null))
        val home = texts(a.container)
        // The France row is the second text after the heading.
        assertEquals("France", home[home.indexOf("★ FAVOURITES") + 2])
        tap(a.container, "France")                                    // the first France row is the favourite
        tap(a.container, "★ Saved")                                   // the hero takes it out again
        tap(a.container, "‹  Countries")
        // With no favourite left, the section heading disappears.
        assertFalse(texts(a.container).contains("★ FAVOURITES"))
    }

    @Test fun searchAPlaceAndTheMineTab() {
        val a = start()
        tap(a.container, "Germany")
        tap(a.container, "Search app or category")
        // pay matches PayPal by name and Wise through its category.
        type(a.container, "pay")                                      // name or category name
        val names = listOf("PayPal", "Wise", "DB Navigator", "Airalo")
        // Filtering on a fixed name list keeps screen order, so this also checks the order.
        assertEquals(listOf("PayPal", "Wise"), texts(a.container).filter { it in names })
        type(a.container, "xyzzy")
        assertTrue(texts(a.container).contains("No results."))
        // Back closes the search before the category tile is tapped.
        a.onBackPressed(); idle()
        tap(a.container, "Money & payments")                          // a category tile
        assertEquals(listOf("PayPal", "Wise"), texts(a.container).filter { it in names })
        // PayPal gets a user entry directly through UserData, and the Mine tab must then list only
        // that app.
        UserData.put(a, a.index.getValue("com.paypal.android.p2pmobile"), true, "", "")
        tap(a.nav, "Mine")
        assertEquals(listOf("PayPal"), texts(a.container).filter { it in names })
    }

    @Test fun noteTypedAndReadBackAfterRestart() {
        val c = launch()
        var a = c.get()
        tap(a.container, "Germany"); tap(a.container, "Transport"); tap(a.container, "DB Navigator")
        // The first Switch and the first two text fields of the app detail are set; view order
        // decides which field gets which text.
        views(a.container, Switch::class.java)[0].isChecked = true
        type(a.container, "me@mail.example", 0); type(a.container, "BahnCard 25", 1)
        // Saving … is shown while the autosave is still waiting.
        assertTrue(texts(a.container).contains("Saving …"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))   // the debounced autosave
        assertTrue(texts(a.container).contains("✓ Saved"))
        // The note has to be in userdata.json on disk, not only in memory.
        assertTrue(File(a.filesDir, "userdata.json").readText().contains("BahnCard 25"))
        // The activity is torn down and freshProcess() runs before start(), so what follows must
        // be read back from the file.
        c.pause().stop().destroy()
        freshProcess()
        a = start()
        tap(a.container, "Germany")
        assertTrue(texts(a.container).containsAll(listOf("👤 YOUR ACCOUNTS HERE", "DB Navigator", "me@mail.example")))
        tap(a.container, "me@mail.example")
        // The fields come back in the order they were typed.
        assertEquals(listOf("me@mail.example", "BahnCard 25"), views(a.container, EditText::class.java).map { it.text.toString() })
        assertTrue(views(a.container, Switch::class.java)[0].isChecked)
    }

    @Test @Config(qualifiers = "de-rDE") fun regionLockBannerAndItsExplanation() {
        val a = start()
        tap(a.container, "Nordamerika"); tap(a.container, "USA")
        tap(a.container, "App oder Kategorie suchen"); type(a.container, "uber")
        assertTrue(texts(a.container).contains("🔒 Nur im Store von 🇺🇸 USA"))
        tap(a.container, "Uber")
        tap(a.container, "🔒 Nur im Store von 🇺🇸 USA  ›")
        // Only the first sentence of the message is checked.
        assertTrue(shadowOf(dialog("Nur im Store")).message.startsWith("Uber gibt es nur im App-Store von USA."))
        assertNull(a.regionSperre(a.index.getValue("de.hafas.android.db")))     // DE is not in region_ref
        assertNull(a.regionSperre(a.index.getValue("com.google.android.apps.maps")))  // world apps have no region
        val was = Locale.getDefault()
        // Locale.setDefault is global to the JVM, so finally restores it for later tests; with a
        // US default, Uber is not locked.
        try { Locale.setDefault(Locale.US); assertNull(a.regionSperre(a.index.getValue("com.ubercab"))) }   // at home there
        finally { Locale.setDefault(was) }
    }

    @Test fun openTheInstalledAppOrTheStore() {
        install("de.hafas.android.db")
        val a = start()
        tap(a.container, "Germany")
        // One of 11 is installed, so 10 remain for the Play Store.
        assertTrue(texts(a.container).contains("✓ 1 of 11 apps installed · 10 in Play Store"))
        tap(a.container, "Show missing apps only")
        assertTrue(texts(a.container).contains("Google Maps"))             // the Transport tile's preview …
        assertFalse(texts(a.container).contains("DB Navigator, Google Maps"))   // … without the installed app
        // Tapping the chip again, now labelled ✓, turns the filter off, so DB Navigator is listed
        // in Transport.
        tap(a.container, "✓ Missing apps only")
        tap(a.container, "Transport")
        tap(Drive.row(a.container, "DB Navigator"), "Open")
        // Open launches the activity that install() registered.
        assertEquals(ComponentName("de.hafas.android.db", "de.hafas.android.db.Main"), shadowOf(a).nextStartedActivity.component)
        tap(Drive.row(a.container, "Google Maps"), "Play Store")
        val store = shadowOf(a).nextStartedActivity
        // Play Store uses a market: URI pinned to the store package.
        assertEquals("market://details?id=com.google.android.apps.maps" to "com.android.vending", store.dataString to store.`package`)
    }

    @Test fun openOrderStoreChoiceAndFallbacks() {
        val a = start()
        // Calls a.open(…, false) on the catalogue entry with that name; nextStartedActivity also
        // removes the intent, so each call sees only its own.
        fun opened(name: String): Intent? { a.open(a.index.values.first { it.name == name }, false); return shadowOf(a).nextStartedActivity }
        assertEquals("https://f-droid.org/F-Droid.apk", opened("F-Droid")?.dataString)                   // dl first
        assertEquals("https://f-droid.org/packages/com.aurora.store/", opened("Aurora Store")?.dataString)  // nostore: web
        assertEquals("https://tdac.immigration.go.th", opened("TDAC Einreisekarte")?.dataString)          // no package: web
        tap(a.nav, "More"); tap(a.container, "Open apps in")
        // Item 2 of the store chooser is stored as huawei.
        shadowOf(dialog("Open apps in")).clickOnItem(2); idle()                                           // Huawei AppGallery
        assertEquals("huawei", prefs().getString("store", null))
        assertTrue(texts(a.container).contains("Huawei AppGallery"))
        // With that store chosen, Uber opens through an appmarket: details URI.
        assertEquals("appmarket://details?id=com.ubercab", opened("Uber")?.dataString)
        tap(a.container, "Open apps in")
        shadowOf(dialog("Open apps in")).clickOnItem(1); idle()                                           // Aurora, not installed
        // The chosen store is not installed, so a dialog offers its download page, and the stored
        // choice stays as it was.
        dialog("Aurora Store").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(AURORA_SEITE, shadowOf(a).nextStartedActivity.dataString)
        assertEquals("huawei", prefs().getString("store", null))
        // No store app can take it: the store's web page.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://appgallery.huawei.com/search/Uber"))
        // Only the web address resolves to an activity. checkActivities(true) makes starting an
        // unresolved intent throw, so the store's intent fails and the web search page is opened
        // instead.
        shadowOf(a.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "B" } })
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals(web.dataString, opened("Uber")?.dataString)
    }

    /**
     * Logos' static failure set and memory cache are emptied through reflection first, so results
     * kept from earlier tests cannot decide which source supplies an icon.
     */
    @Test fun appIconsFromTheAppTheAssetsTheLogoServerOrALetter() {
        (Logos::class.java.getDeclaredField("failed").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        (Logos::class.java.getDeclaredField("mem").apply { isAccessible = true }.get(null) as LruCache<*, *>).evictAll()
        install("de.hafas.android.db")
        val own = ColorDrawable(Color.RED)
        // The installed package gets a known drawable so identity can be checked.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setApplicationIcon("de.hafas.android.db", own)
        val a = start()
        // appIcon gets the catalogue entry and whether its package is installed.
        fun icon(pkg: String) = a.appIcon(a.index.getValue(pkg), a.isInstalled(pkg))
        assertEquals(own, (icon("de.hafas.android.db") as ImageView).drawable)               // the installed app's
        assertTrue((icon("org.fdroid.fdroid") as ImageView).drawable is BitmapDrawable)       // assets/logos
        // An entry with an ic field gets a FrameLayout whose first child is filled asynchronously.
        val logo = (icon("com.google.android.apps.maps") as FrameLayout).getChildAt(0) as ImageView   // has "ic"
        waitFor("logo") { logo.drawable != null }
        // The fetched logo is cached as a webp file under cacheDir/logos.
        assertTrue(File(a.cacheDir, "logos/placeholder-maps-icon-0001.webp").exists())
        // With no icon source, the fallback is a TextView holding the first letter of the name.
        assertEquals("P", (icon("com.paypal.android.p2pmobile") as TextView).text)
    }

    @Test fun assignScreenAttachesAnUnmatchedEntry() {
        val ctx = RuntimeEnvironment.getApplication()
        // One entry is keyed by package and matches PayPal; the other has a name: key and no pkg,
        // so it is the one unassigned entry.
        File(ctx.filesDir, "userdata.json").writeText("""{"app":"uk.brivoto.reiseapps","entries":[
            {"key":"com.paypal.android.p2pmobile","name":"PayPal","pkg":"com.paypal.android.p2pmobile","notes":"Konto privat","updated":1},
            {"key":"name:altesticket","name":"Altes Ticket","account":"ich@example.org","notes":"Abo 7","updated":2}]}""")
        val a = start()
        tap(a.nav, "More")
        // The row's last text is the count of unassigned entries.
        assertEquals("1", texts(Drive.row(a.container, "Unassigned entries")).last())
        tap(a.container, "Unassigned entries")
        assertTrue(texts(a.container).containsAll(listOf("Altes Ticket", "ich@example.org · Abo 7")))
        tap(a.container, "Altes Ticket")
        // The picker lists apps with their country flag.
        pick(dialog("Assign: Altes Ticket"), "PayPal  🇩🇪")
        assertTrue(texts(a.container).contains("All entries are assigned."))
        val paypal = UserData.get(a.index.getValue("com.paypal.android.p2pmobile"))!!
        // The merge takes over the old entry's account and appends its notes to PayPal's on a new
        // line.
        assertEquals("ich@example.org" to "Konto privat\nAbo 7", paypal.account to paypal.notes)   // merged
        a.onBackPressed(); idle()
        // Back on the More tab, the count has dropped to 0.
        assertEquals("0", texts(Drive.row(a.container, "Unassigned entries")).last())
    }
}
