/*
 * Checks the app's first start under Robolectric. One test reads the shipped dataset through
 * DataRepo and checks its country order, the German cities and one category. The other starts
 * MainActivity and clicks every bottom tab in turn. That walk relies on each tab's ordinal
 * matching both its child index in a.nav and its position in the titles list.
 */
package uk.brivoto.reiseapps

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.brivoto.reiseapps.Drive.idle
import uk.brivoto.reiseapps.Drive.start

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun dataRepoReadsTheShippedDataset() {
        val d = DataRepo.load(RuntimeEnvironment.getApplication())
        assertEquals("2026-12-01", d.version)
        assertEquals(listOf("WW", "DE", "FR", "US", "TH"), d.countries.map { it.code })
        assertEquals(listOf("Berlin", "Hamburg"), d.countries.first { it.code == "DE" }.cities.map { it.name })
        assertTrue(d.categories.any { it.id == "lgbtq" })
    }

    @Test fun startShowsHomeAndEachTab() {
        val a = start()
        val home = texts(a.container)
        // The continent of the chosen country (Germany) is open at the first start.
        for (code in listOf("DE", "FR")) assertTrue(home.toString(), home.contains(a.data.countries.first { it.code == code }.name))
        // Each tab's screen opens with its own title.
        val titles = listOf("LocalAppFinder", t("Reisen"), t("Events"), t("Räume"), t("Meine Apps"), t("Mehr"))
        for (tab in MainActivity.Tab.values()) {
            a.nav.getChildAt(tab.ordinal).performClick()
            // Waiting on an empty task from a.io and then calling idle() gives loads started by
            // the click time to post their results before the screen is read.
            a.io.submit {}.get(); idle()   // let background loads finish
            assertEquals(tab, a.tab)
            assertTrue(tab.name, texts(a.container).contains(titles[tab.ordinal]))
        }
    }
}
