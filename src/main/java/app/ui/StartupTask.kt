/*
 * Runs one of three startup jobs chosen by mode. Mode 0 refreshes country data, posting progress
 * steps to the tour handler, and then posts a ResultTask with the outcome. Mode 1 builds the
 * guided tour overlay from the steps whose targets are on screen. Any other mode fetches an update
 * JSON and posts it through UpdateChecker.mainHandler. Modes 0 and 2 report back by posting a
 * ResultTask to a handler rather than touching views themselves.
 */
package app.ui

import java.io.BufferedReader
import java.io.InputStreamReader

class StartupTask(val activity: android.app.Activity, val forceCheck: Boolean, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0/*DATA*/ -> { activity as MainActivity
                // lastCheck is written only after refreshData returns without throwing, so a
                // failed refresh keeps the previous timestamp.
                try { val j = CountryData.refreshData(activity, activity.data) { step -> activity.tourHandler.post(ProgressReporter(activity, step)) }; activity.prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply()
                // A failure in refreshCustomerFiles is swallowed, so it cannot turn a successful
                // data refresh into the error ResultTask posted by the outer catch.
                try { AirportData.sharedInstance.refreshCustomerFiles(activity) } catch (e: Exception) { }; activity.tourHandler.post(ResultTask(activity, j, forceCheck, 0)) }
                catch (e: Exception) { activity.tourHandler.post(ResultTask(activity, forceCheck, e)) }
            }
            1/*TOUR*/ -> { activity as MainActivity
                // A non-null tourView means an overlay is already shown, so a second one is never
                // stacked; a destroyed activity or a false canShowTour skips the tour entirely.
                if (!activity.isDestroyed && activity.canShowTour && activity.tourView == null) {
                    val steps = listOf(
                        Loc(emptyList(), "👋 " + "Willkommen bei LocalAppFinder".formatText(), "Ein kurzer Rundgang zeigt dir, wo du was findest.".formatText(), false),
                        Loc(listOf("tour_globe"), "🌍 Welt".formatText(), "Dreh die Erde und tipp auf ein Land. Dann siehst du, wie viele Apps es dort gibt.".formatText(), true),
                        Loc(listOf("tour_hier"), "📍 Hier".formatText(), "Findet dein Land und deine Stadt über den Standort.".formatText(), false),
                        Loc(listOf("tour_sub_welt", "tour_sub_liste"), "Welt oder Liste".formatText(), "Die Weltkugel oder alle Länder als Liste, nach Kontinenten geordnet.".formatText(), false),
                        Loc(listOf("tour_sub_besucht"), "🗺️ " + "Meine Länder".formatText(), "Hake Länder ab, in denen du schon warst, und teile deine Weltkarte.".formatText(), false),
                        Loc(listOf("tour_nav_TRIPS"), "🧳 " + "Reisen".formatText(), "Ziele vormerken und vorher alle Apps bereitlegen".formatText() + ".", false),
                        Loc(listOf("tour_nav_EVENTS"), "🎉 " + "Events".formatText(), "Veranstaltungen im Land, auf dem Kontinent oder weltweit.".formatText(), false),
                        Loc(listOf("tour_nav_ROOMS"), "💬 " + "Räume".formatText(), "Zu jedem Pride und jeder Veranstaltung gibt es einen Chatraum. Nachrichten verschwinden nach 24 Stunden.".formatText(), false),
                        Loc(listOf("tour_nav_MINE"), "★ " + "Meine".formatText(), "Deine gemerkten Apps und deine besuchten Länder.".formatText(), false),
                        Loc(listOf("tour_nav_MORE"), "⚙️ " + "Mehr".formatText(), "Store, Kategorien, Backup und Konto. Hier startest du den Rundgang auch wieder.".formatText(), false))
                    // Schritte mit Tags nur zeigen, wenn mindestens eins der Ziele auf dem Bildschirm ist
                    val filtered = ArrayList<Loc>()
                    // Steps without tags are always kept. A tagged step is kept if any of its tags
                    // finds a visible view. For example, the welcome step stays, while the
                    // tour_nav_TRIPS step is dropped when no view with that tag is visible.
                    for (it in steps) {
                        if (it.tags.isNotEmpty()) {
                            var anyVisible = false
                            for (tag in it.tags) if (activity.findVisibleByTag(tag) != null) { anyVisible = true; break }
                            if (!anyVisible) continue
                        }
                        filtered.add(it)
                    }
                    // tourView is assigned before the overlay is added, so the check above sees it
                    // on any later run.
                    val t = TourOverlay(activity, filtered, TourCallback(activity, forceCheck))
                    activity.tourView = t
                    // LayoutParams(-1, -1) means MATCH_PARENT in both directions, so the overlay
                    // covers the whole content view.
                    activity.findViewById<android.widget.FrameLayout>(android.R.id.content).addView(t, android.widget.FrameLayout.LayoutParams(-1, -1))
                }
            }
            else -> { var conn: java.net.HttpURLConnection? = null; var json: org.json.JSONObject? = null
                // The timestamp query parameter and the no-cache header both ask for a fresh copy
                // each time. The timeouts cap the wait at 10 seconds to connect and 15 seconds to
                // read.
                try { val conn2 = (java.net.URL("https://updates.example/latest.json?t=" + System.currentTimeMillis()).openConnection() as java.net.HttpURLConnection).also { conn = it }; conn2.connectTimeout = 10000; conn2.readTimeout = 15000; conn2.setRequestProperty("Cache-Control", "no-cache")
                    // Only a 200 response is parsed, and only its first 64000 characters. A longer
                    // or invalid body throws, the exception is swallowed, and json stays null.
                    if (conn2.responseCode == 200) json = BufferedReader(InputStreamReader(conn2.inputStream, "UTF-8")).use { org.json.JSONObject(it.readText().take(64000)) }
                } catch (e: Exception) { }
                finally { conn?.disconnect() }
                // The result is posted even when the request failed, in which case json is null.
                UpdateChecker.mainHandler.post(ResultTask(activity, json, forceCheck, 2)) }
        }
    }
}
