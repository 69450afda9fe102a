/*
 * Checks the place overview for a country or city: the info card and its folding, the EU block,
 * Dos & Don'ts, the weather card, sharing as text or image, and the web dialog with its JavaScript
 * bridge. Most tests go through open(), which starts the app settled and calls setPlace, then
 * compare the texts(container) list with strings built from the data of a.country and a.city, so
 * the checks hold whatever language is active. The list is in view order, so index checks also
 * test order on screen. Private weather sources and the page's bridge methods are reached by
 * reflection; the French-locale test restores English and I18n in finally so later tests keep
 * their language.
 */
package uk.brivoto.reiseapps

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.LinearLayout
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.URL
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import uk.brivoto.reiseapps.Drive.start
import uk.brivoto.reiseapps.Drive.tap
import uk.brivoto.reiseapps.Drive.views
import uk.brivoto.reiseapps.Drive.waitFor

/** The place overview's cards (country info, Dos & Don'ts, weather), sharing a place
 *  as text and as an image, and Ask Loci. */
@RunWith(RobolectricTestRunner::class)
class PlaceCardsTest {

    /** Starts the app (its dataset check and text update included) and opens a place. */
    private fun open(code: String, city: String?): MainActivity {
        // settled = true makes start return after its dataset check and text update, so the data
        // and texts checked below are the updated ones.
        val a = start(settled = true)
        val co = a.data.countries.first { it.code == code }
        // A city name that matches nothing, or null, gives a null city and the country-level
        // overview.
        a.setPlace(co, co.cities.firstOrNull { it.name == city }, false)
        return a
    }

    @Test fun countryInfoCardShowsTheFactsAndTheNextHolidaysAndFolds() {
        val a = open("DE", "Berlin")
        val s = texts(a.container)
        // Each fact must be on the card; passing v as the assertion message names the one that is
        // missing.
        for (v in listOf("112, 110", t("Typ {0}", "C, F") + " · 230 V · 50 Hz", "Euro (EUR)", t("Rechtsverkehr"), "+49",
                a.country!!.info!!.tip, t("EU-Mitglied seit {0}", "Jan 1, 1958"), t("Schengen seit {0}", "Mar 26, 1995"),
                t("Euro seit {0}, Bargeld seit {1}", "Jan 1, 1999", "Jan 1, 2002")))
            assertTrue(v, v in s)
        // The next four national holidays from today, in the data's order; regional ones left out.
        val today = Trips.today()
        // Holidays from today on, national only, kept in the data's order; the test needs at least
        // four of them to remain.
        val next = a.country!!.info!!.holidays.filter { it.date >= today && !it.regional }.take(4)
        assertEquals(4, next.size)
        // Keeps screen texts, in screen order, that equal some holiday's name, so the comparison
        // checks both which holidays are shown and their order.
        val shown = s.filter { n -> a.country!!.info!!.holidays.any { HolidayUtil.name(it) == n } }
        assertEquals(next.map { HolidayUtil.name(it) }, shown)
        // Folded, the card keeps only the first emergency number in its head.
        tap(a.container, t("ℹ️  Gut zu wissen"))
        val folded = texts(a.container)
        assertTrue("🚨 112" in folded)
        assertFalse("112, 110" in folded)
        // The default true means only a stored false can pass.
        assertFalse(a.prefs.getBoolean("infoOpen", true))
    }

    @Test fun euBlockSentencesAndNotes() {
        val a = open("FR", null)
        // A detached layout for euBlock to fill, so the list holds nothing but the block's own
        // texts.
        val box = LinearLayout(a)
        // City notes come before the country's, each once; unknown codes are dropped.
        a.euBlock(box, EuInfo(eu = "part", schengen = "part", euro = "part", notes = listOf("oct", "zz")), listOf("canary", "oct"))
        // "part" for EU and Schengen gives the two partial lines, while euro "part" adds no line
        // of its own.
        assertEquals(listOf("🇪🇺", t("EU & Schengen"), t("Gehört zur EU"), t("Im Schengen-Raum"),
            "• " + euNote("canary"), "• " + euNote("oct")), texts(box))
        // euLeft alone gives only the "left the EU" line, no Schengen or euro lines.
        assertEquals(listOf(t("War bis {0} in der EU", "Jan 31, 2020")), euLines(EuInfo(euLeft = "2020-01-31")))
        assertEquals(listOf(t("Nicht in der EU, aber im Europäischen Wirtschaftsraum (EWR)")), euLines(EuInfo(eea = true)))
        // With schengenFull set, the Schengen line names both dates; no euro value yields the
        // own-currency line.
        assertEquals(listOf(t("EU-Mitglied seit {0}", "Jan 1, 2007"),
            t("Schengen seit {0} (Flug- und Seehäfen), voll seit {1}", "Mar 31, 2024", "Jan 1, 2025"), t("Kein Euro, eigene Währung")),
            euLines(EuInfo(eu = "2007-01-01", schengen = "2024-03-31", schengenFull = "2025-01-01")))
        // No Schengen value yields the "not in Schengen" line.
        assertEquals(listOf(t("EU-Mitglied seit {0}", "Jan 1, 1973"), t("Nicht im Schengen-Raum"), t("Kein Euro, eigene Währung")),
            euLines(EuInfo(eu = "1973-01-01")))
    }

    @Test fun dosAndDontsInEnglishAfterTheTextUpdate() {
        val a = open("DE", "Berlin")
        val s = texts(a.container)
        // City rules first under their own heading, then the country's; translated where the texts server has it.
        val city = s.indexOf("📍 BERLIN"); val land = s.indexOf("🇩🇪 GERMANY")
        // city in 0 until land also proves the city heading was found at all.
        assertTrue(s.toString(), city in 0 until land)
        // This city rule has no translation and stays in German.
        assertTrue("Fahrkarten vor der Fahrt entwerten." in s.subList(city, land))
        assertTrue("Be on time." in s.subList(land, s.size))
        assertFalse("Pünktlich sein." in s)
        // A second update sends If-Modified-Since and leaves the unchanged file as it is.
        val f = File(a.filesDir, "kunde_en.json")
        // The update must not rewrite the file; the sleep makes a rewrite give a new timestamp
        // even with coarse file times.
        val stamp = f.lastModified()
        Thread.sleep(20)
        KundeTexte.update(a)
        assertEquals(stamp, f.lastModified())
    }

    /**
     * Runs with a French locale, for which the texts server has no file.
     */
    @Config(qualifiers = "fr")
    @Test fun kundeTextFallsBackToEnglishThenGerman() {
        val app = RuntimeEnvironment.getApplication()
        Stubs.up()
        I18n.init(app)
        try {
            assertEquals("fr", I18n.lang())
            KundeTexte.update(app)   // no fr.json on the texts server, en.json is there
            // No empty or failed French file is left behind.
            assertFalse(File(app.filesDir, "kunde_fr.json").exists())
            // The English text is used where no French one exists.
            assertEquals("Be on time.", KundeTexte.tr(app, "Pünktlich sein."))
            // With neither a French nor an English text, the German key itself comes back.
            assertEquals("Fahrkarten vor der Fahrt entwerten.", KundeTexte.tr(app, "Fahrkarten vor der Fahrt entwerten."))
        } finally {
            // Restored in finally so later tests run in English even if an assertion fails.
            RuntimeEnvironment.setQualifiers("en"); I18n.init(app)
        }
    }

    @Test fun weatherCardShowsTheStandInsTemperatureAndTheClimateTable() {
        val a = open("DE", "Berlin")
        // An integer, possibly negative, at the start of a text, followed by °C and two spaces, as
        // the card writes the current temperature.
        val temp = Regex("^(-?\\d+)°C  ")
        waitFor(a = a) { texts(a.container).any { temp.containsMatchIn(it) } }
        val s = texts(a.container)
        val shown = temp.find(s.first { temp.containsMatchIn(it) })!!.groupValues[1].toInt()
        val k = a.city!!.klima!!
        // Locale.ROOT keeps a dot as decimal separator in the coordinates, whatever the test's
        // locale.
        val q = URL(String.format(java.util.Locale.ROOT, "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&current=temperature_2m", k.lat, k.lon))
            .readText().let { JSONObject(it).getJSONObject("current").getDouble("temperature_2m") }
        // What the card shows is what came for the city's coordinates, and that is the stand-in's weather there.
        assertEquals(WetterJetzt.cached(k.lat, k.lon)!!.getJSONObject("current").getDouble("temperature_2m").roundToInt(), shown)
        // Allows up to 2 degrees between the card and the direct request for the same coordinates.
        assertTrue("shown $shown, stand-in $q", abs(shown - q.roundToInt()) <= 2)
        assertTrue("📍 Berlin" in s)
        assertTrue(s.any { it.startsWith(t("Quellen:")) && "Open-Meteo.com" in it })
        // The monthly table: January's row from the city's klima.
        val jan = s.indexOf("Jan")
        // The four cells after "Jan": rounded highs and lows, then mm and rt for index 0.
        assertEquals(listOf("${k.hi[0].roundToInt()}°", "${k.lo[0].roundToInt()}°", "${k.mm[0]}", "${k.rt[0]}"), s.subList(jan + 1, jan + 5))
        // The day row draws a clear day with the sun, not the moon, at any hour.
        WetterJetzt.cached(k.lat, k.lon)!!.getJSONObject("daily").getJSONArray("weather_code").put(0, 0)
        a.show()
        // The icon right after "Heute" must be the sun.
        texts(a.container).let { assertEquals("☀️", it[it.indexOf(t("Heute")) + 1]) }
        // A country without a chosen city shows its capital's climate.
        a.setPlace(a.data.countries.first { it.code == "US" }, null, false)
        // With no city chosen, the climate block names the capital from the country's info.
        assertTrue("🏛️ ${t("Hauptstadt")}: " + a.country!!.info!!.klima!!.ort in texts(a.container))
    }

    @Test fun weatherFallbackReadsMetNorwayLikeOpenMeteo() {
        Stubs.up()
        // Calls the private source methods, which take latitude and longitude, with the
        // WetterJetzt object as receiver.
        fun src(name: String) = WetterJetzt::class.java.getDeclaredMethod(name, Double::class.java, Double::class.java)
            .apply { isAccessible = true }.invoke(WetterJetzt, 48.857, 2.352) as JSONObject
        val om = src("openMeteo"); val met = src("met")
        // The second source marks its data with _quelle.
        assertEquals("MET Norway", met.getString("_quelle"))
        // Symbol codes back to weather codes, m/s to km/h: the same days as Open-Meteo's.
        val d1 = om.getJSONObject("daily"); val d2 = met.getJSONObject("daily")
        assertEquals(4, d2.getJSONArray("time").length())
        // Compares only days 1 and 2.
        for (i in 1..2) assertEquals(d1.getJSONArray("weather_code").getInt(i), d2.getJSONArray("weather_code").getInt(i))
        // Wind speeds may differ by up to 0.5.
        assertEquals(om.getJSONObject("current").getDouble("wind_speed_10m"), met.getJSONObject("current").getDouble("wind_speed_10m"), 0.5)
    }

    @Test fun sharePlaceAsTextAfterAskingThePlatform() {
        val a = open("DE", "Berlin")
        tap(a.container, t("↗ Teilen"))
        // The platform choice decides which store links the text carries.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)   // Android (Google Play)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent, which carries the text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "• BVG Fahrinfo" in text)
        assertTrue(text, "https://play.google.com/store/apps/details?id=de.eos.uptrade.android.fahrinfo.berlin" in text)
        assertTrue(text, "https://apps.example/app/#/DE/Berlin" in text)
    }

    @Test fun sharedImageIsReadBackThroughTheProvider() {
        val a = open("DE", "Berlin")
        tap(a.container, t("🖼 Als Bild teilen"))
        // Takes the send intent out of the chooser intent, as for the text share.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is served by the app's own provider, whose authority is the package name plus
        // ".teilen".
        assertEquals("${a.packageName}.teilen", uri.authority)
        // The same URI is in the clip data as well as in EXTRA_STREAM.
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        val bytes = FileInputStream(a.contentResolver.openFileDescriptor(uri, "r")!!.fileDescriptor).readBytes()
        // Bytes are signed, so each is masked with 0xFF before it is compared with the PNG
        // signature.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), bytes.take(4).map { it.toInt() and 0xFF })
        assertEquals(1080, java.nio.ByteBuffer.wrap(bytes, 16, 4).int)   // IHDR width
        // The bytes read through the provider are the whole staged file.
        assertEquals(File(a.cacheDir, "teilen/liste.png").length(), bytes.size.toLong())
        // The first column holds the display name, the second the size in bytes.
        a.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            c.moveToFirst(); assertEquals("LocalAppFinder.png", c.getString(0)); assertEquals(bytes.size.toLong(), c.getLong(1))
        }
        // Read only, and only the staged file.
        try { a.contentResolver.openFileDescriptor(uri, "rw"); fail() } catch (_: SecurityException) {}
        try { a.contentResolver.openFileDescriptor(Uri.parse("content://${a.packageName}.teilen/userdata.json"), "r"); fail() }
        catch (_: FileNotFoundException) {}
    }

    @Test fun askLociLoadsThePageWithTheBridge() {
        val a = open("DE", "Berlin")
        // The button is a direct child of the container, found by its content description alone.
        val button = (0 until a.container.childCount).map { a.container.getChildAt(it) }
            .single { it.contentDescription == t("Frag Loci") }
        button.performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val web = views(dialog.window!!.decorView, WebView::class.java).first()
        // The page loads after the dialog opens, so the test waits for a URL.
        waitFor(a = a) { shadowOf(web).lastLoadedUrl != null }
        assertEquals("file:///android_asset/loci/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(a.assets.open("loci/index.html").use { it.readBytes() }.isNotEmpty())
        val bridge = shadowOf(web).getJavascriptInterface("LafLoci")
        // Bridge methods are called by name via reflection, with every parameter a String.
        fun call(name: String, vararg args: String) =
            bridge.javaClass.getMethod(name, *args.map { String::class.java }.toTypedArray()).invoke(bridge, *args)
        // daten returns a JSON text with the place, the UI texts and the updated customer texts
        // the page needs.
        val d = JSONObject(call("daten") as String)
        assertEquals("DE", d.getJSONObject("land").getString("code"))
        assertEquals("Berlin", d.getJSONObject("stadt").getString("name"))
        assertEquals("Ask Loci", d.getJSONObject("i18n").getString("titel"))
        assertEquals("Be on time.", d.getJSONObject("kunde").getString("Pünktlich sein."))
        assertEquals(2, d.getJSONArray("alle").length())   // the other countries with info: FR and US
        // A plain http link is ignored: no activity is started.
        call("url", "http://example.org/")
        assertNull(shadowOf(a).nextStartedActivity)
        call("url", "https://example.org/loci")
        assertEquals("https://example.org/loci", shadowOf(a).nextStartedActivity.dataString)
        // An app link opens the store entry for the package.
        call("app", "de.hafas.android.db", "DB Navigator")
        assertEquals("market://details?id=de.hafas.android.db", shadowOf(a).nextStartedActivity.dataString)
        // zu closes the dialog.
        call("zu")
        assertFalse(dialog.isShowing)
    }
}
