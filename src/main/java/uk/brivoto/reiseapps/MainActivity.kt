/*
 * Hosts the whole travel-app UI in one activity: every screen choice lives in mutable fields, and
 * after each change the code calls show(this) to repaint the content from that state. onCreate
 * runs a fixed startup order: load the dataset, build the flat app index, load and migrate user
 * data against that index, load trips, restore the saved place, build the shell, then either
 * handle the launching intent or show the home screen. Background work such as sync, login and the
 * pause upload runs on the single io worker, and its results come back to the UI thread through
 * the main Handler. The "app" preferences keep the chosen place, open continents, hidden sets and
 * timestamps between launches. Lifecycle hooks flush pending saves, sync, and rebuild the shell
 * with a fresh Palette when the night mode flips.
 */
package uk.brivoto.reiseapps

import app.ui.Category
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

open class MainActivity : Activity() {

    /**
     * Request codes passed to permission prompts and activity launches; onRequestPermissionsResult
     * and onActivityResult branch on them, so each value must stay unique.
     */
    companion object {
        const val REQ_PLACES = 2
        const val REQ_EXPORT = 10
        const val REQ_IMPORT = 11
        const val REQ_NOTIFY = 12
        const val REQ_BG_LOC = 13
        const val REQ_PACK = 14
    }

    /**
     * Because the executor has a single thread, queued jobs such as sync, login and the pause
     * upload run one after another in submission order and never overlap on this executor.
     */
    internal val io: ExecutorService = Executors.newSingleThreadExecutor()  // ONE worker, off the main thread
    /**
     * Views may only be touched on the main thread, so background jobs post their repaint and
     * toasts through this handler.
     */
    internal val main    = Handler(Looper.getMainLooper())
    /**
     * Created lazily, on first use after the Activity has a context; it stores the place
     * selection, open continents, hidden sets, lastCheck and arrivalOn.
     */
    internal val prefs by lazy { getSharedPreferences("app", MODE_PRIVATE) }

    /**
     * Assigned in onCreate before buildIndex runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var data: Dataset
    /**
     * Replaced whenever the night mode flips, because a Palette's colours are fixed when it is
     * constructed.
     */
    internal lateinit var p: Palette

    enum class Tab { HOME, TRIPS, EVENTS, ROOMS, MINE, MORE }
    /**
     * onBackPressed sends any tab other than HOME back to HOME.
     */
    internal var tab = Tab.HOME

    // UI state
    internal var query = ""
    internal var focusSearch = false
    internal var countryFilter = ""
    internal val openConts = HashSet<String>()                   // expanded continents in the picker
    internal val expandedCountries = HashSet<String>()
    internal val openCats = HashSet<String>()                    // categories forced open (per city)
    /**
     * Keyed by UserData.keyOf; when an app appears in several countries or cities, the first
     * occurrence seen is the one kept.
     */
    internal var index: Map<String, AppEntry> = emptyMap()
    /**
     * Keyed by UserData.norm(name); buildIndex lets an entry with a package replace an earlier one
     * without a package.
     */
    internal var byName: Map<String, AppEntry> = emptyMap()      // name fallback for un-resolved imports
    /**
     * Joined flag string limited to the first six distinct country flags, while appCountryCount
     * keeps the full count.
     */
    internal var appCountries: Map<String, String> = emptyMap()  // key -> up to 6 country flags
    internal var appCountryCount: Map<String, Int> = emptyMap()  // key -> number of countries on offer
    internal var appPlaces: Map<String, List<String>> = emptyMap()  // key -> ["🇩🇪 Berlin, Deutschland", ...]
    /**
     * Holds an empty app list until buildIndex replaces it with every indexed app;
     * restoreSelection maps the saved code "ALL" to this object.
     */
    internal var allCountry = Country("ALL", t("Alle Länder"), "🌐", emptyList(), emptyList())
    internal var country: Country? = null
    internal var city: City? = null
    internal var auto = false
    internal var tripId: String? = null    // open trip in the Trips tab (null = overview)
    internal var eventsAll = false
    internal var prideAll = false
    internal var assignMode = false   // reassignment of the unmatched imports
    internal var inList = false              // city screen is in list mode (search or a category chosen)
    internal var eventsMode = ""
    /**
     * The places-permission result sets this to false when the user refuses, so the list falls
     * back to the chosen city.
     */
    internal var placesUseMe = true   // list by own location (true) or by the chosen city (false)
    internal var placesZone: String? = null
    internal var placesCenter: DoubleArray? = null  // lat/lon the list is centred on
    internal var placesGroup = ""
    /**
     * setPlace and the places-permission result both blank this key, together with placesResult in
     * setPlace, so the next show builds a fresh list.
     */
    internal var placesKey = ""            // cache key of placesResult
    internal var placesResult: List<Place>? = null
    internal var placesTime = 0L
    internal var placesError = ""
    internal var placesLoading = false
    internal var placesMode = false
    internal var placeOpen = false    // city screen open
    internal var lastScreenKey = ""
    internal var detail: AppEntry? = null    // app shown in the detail screen
    internal var detailIsCity = false
    internal var pendingSave: Runnable? = null
    /**
     * Nine fixed ARGB colours for avatars; they are independent of the Palette, so a theme change
     * does not alter them.
     */
    internal val avatarColors = intArrayOf(                      // avatar background colours
        0xFFD6262F.toInt(), 0xFF00A19A.toInt(), 0xFF5B2BD6.toInt(),
        0xFFE3195A.toInt(), 0xFF6B1F7C.toInt(), 0xFF1E5BB8.toInt(),
        0xFF2E7D32.toInt(), 0xFFEF6C00.toInt(), 0xFF37474F.toInt()
    )
    /**
     * Filled as a side effect of every currentEntries call, so it only matches the list from that
     * call.
     */
    internal var worldKeys: Set<String> = emptySet()             // of the shown entries: the world entries
    internal var suggestion: Triple<Country, City?, String?>? = null
    internal var located: Triple<Country, City?, String?>? = null     // nearest detected place
    internal var hereName: String? = null    // when no city is known: the detected place's name
    internal var installedCache: Set<String>? = null   // which app packages are installed
    internal var installedTime = 0L
    internal var jumpTo: String? = null
    /**
     * onConfigurationChanged compares against this value, so rotations and other changes that keep
     * the theme skip the rebuild.
     */
    internal var darkNow = false             // theme the UI is currently built in — see onConfigurationChanged
    internal var updating = false            // an update is running as a background job
    /**
     * Set by buildShell; the isInitialized checks in onConfigurationChanged, onResume and syncNow
     * guard calls made before the shell exists.
     */
    internal lateinit var container: FrameLayout // content host
    internal lateinit var nav: LinearLayout
    internal lateinit var progressBox: LinearLayout
    internal lateinit var progressText: TextView
    internal lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The night mode is read before the Palette is built so the first shell is drawn in the
        // current theme.
        darkNow = isDark(resources.configuration)
        p = Palette(darkNow)
        data = DataRepo.load(this)
        // Must run before UserData.migrate, which receives byName, and before restoreSelection,
        // which needs the filled allCountry.
        buildIndex()
        UserData.load(this)            // notes & assignments on this device
        UserData.migrate(this, byName)
        Trips.load(this)
        // Restoring after buildIndex means a saved "ALL" picks up the complete app list rather
        // than the empty placeholder.
        restoreSelection()
        openConts += prefs.getStringSet("openConts", emptySet()) ?: emptySet()
        // The shell must exist before handleIntent or show, because both repaint into container.
        buildShell(this)
        // If handleIntent took over, it has already chosen the screen, so the default show is
        // skipped.
        if (!handleIntent(intent)) show(this)
        // Location detection starts here only when coarse location is already granted; no
        // permission prompt is shown at startup.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) detectLocation(true)
        Arrival.schedule(this)         // arrival radar
        EventNotify.schedule(this)     // event notifications
        // 6 * 3600_000 ms is six hours; a missing lastCheck reads as 0, so the first launch always
        // checks for an update.
        if (System.currentTimeMillis() - prefs.getLong("lastCheck", 0) > 6 * 3600_000) checkUpdate(true)
    }

    // ---- theme: Palette is fixed per theme, so react to theme changes ourselves ----
    internal fun isDark(cfg: Configuration) =
        cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!::container.isInitialized) return // too early in startup
        val dark = isDark(newConfig)
        if (dark == darkNow) return
        // Flushed before the rebuild so a pending edit is written before buildShell replaces the
        // views.
        flushSave() // autosave may be pending
        darkNow = dark
        p = Palette(dark)
        // The scroll offset is read only when the first child is a ScrollView, otherwise 0; it is
        // passed to show so the rebuilt screen keeps its position.
        val scrollY = (container.getChildAt(0) as? ScrollView)?.scrollY ?: 0
        // The progress box's visibility and text are read before buildShell replaces them; they
        // are restored only if the update job is still running.
        val wasUpdating = progressBox.visibility == View.VISIBLE
        val msg = progressText.text
        buildShell(this)
        if (wasUpdating && updating) showProgress(msg.toString(), -1)
        show(this, scrollY)
    }

    override fun onResume() {
        super.onResume()
        installedCache = null // installed apps may have changed
        if (::container.isInitialized) show(this)
        Updater.check(this)
        // force = false lets Sync decide whether a round is needed; the screen repaints only if
        // something changed.
        syncNow(force = false)          // pick up what happened on the other device meanwhile
    }

    /** Two-way sync. Runs in the background and repaints on change. */
    internal fun syncNow(force: Boolean, done: (() -> Unit)? = null) {
        // When not logged in, done is still called, directly on the caller's thread, so callers
        // can rely on it running.
        if (!Sync.loggedIn(this)) { done?.invoke(); return }
        io.execute {
            // Sync.run works on the io thread and returns whether local data changed.
            val changed = Sync.run(this, force)
            // Repaint only on change and only once the shell exists; done runs on the main thread
            // after the repaint.
            main.post { if (changed && ::container.isInitialized) show(this); done?.invoke() }
        }
    }

    /**
     * The return value is ignored here, so an intent that is not handled leaves the current screen
     * as it is.
     */
    override fun onNewIntent(intent: Intent?) { super.onNewIntent(intent); intent?.let { handleIntent(it) } }

    /** Handles the login link laf://anmeldung, the widget's trips shortcut
        and arrival notifications ("arrival_trip"/"arrival_country"/"arrival_city"). */
    internal fun handleIntent(i: Intent?): Boolean {
        if (i == null) return false
        val uri = i.data
        if (uri != null && uri.scheme == "laf" && uri.host == "anmeldung") {
            i.data = null // don't run the login twice
            // A link without a code parameter is not handled, and the normal start screen is shown
            // instead.
            val token = uri.getQueryParameter("code") ?: return false
            val server = uri.getQueryParameter("s")
            toast(t("Anmeldung …"))
            io.execute {
                val err = Sync.finishLogin(this, token, server)
                // A forced full sync follows only a successful login; on failure the error text is
                // shown as the toast.
                if (err == null) Sync.run(this, true)
                main.post {
                    toast(err ?: t("Angemeldet und abgeglichen"))
                    flushSave(); detail = null
                    tab = Tab.MORE; show(this)
                }
            }
            return true
        }
        if (i.getBooleanExtra("widget_trips_tab", false)) {
            // The extra is removed so a later re-handling of the same intent does not jump to
            // Trips again.
            i.removeExtra("widget_trips_tab")
            flushSave(); detail = null; tab = Tab.TRIPS; tripId = null
            show(this); return true
        }
        val notifTrip = i.getStringExtra("arrival_trip")
        val notifCountry = i.getStringExtra("arrival_country")
        val notifCity = i.getStringExtra("arrival_city")
        // All three extras are cleared before any checks, so a notification intent is acted on at
        // most once.
        i.removeExtra("arrival_trip"); i.removeExtra("arrival_country"); i.removeExtra("arrival_city")
        // A trip id whose trip no longer exists falls through to the country and city lookup.
        if (notifTrip != null && Trips.get(notifTrip) != null) {
            flushSave(); detail = null; tab = Tab.TRIPS; tripId = notifTrip
            show(this); return true
        }
        // No match = open the app as usual.
        val co = data.countries.find { it.code == notifCountry } ?: return false
        val ci = co.cities.find { it.name == notifCity }
        // If the city is not in the dataset, its name becomes hereName: arrival_city "Potsdam"
        // missing from DE gives city null and the title "Potsdam".
        flushSave(); detail = null; setPlace(co, ci, isAuto = true, here = if (ci == null) notifCity else null)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked; an empty array, as when the prompt is cancelled,
        // counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            REQ_NOTIFY, REQ_BG_LOC -> {
                // Only a refused notification permission switches arrival alerts off and sets the
                // event distance to 0; a refused background location just reschedules.
                if (requestCode == REQ_NOTIFY && !granted) {
                    prefs.edit().putBoolean("arrivalOn", false).apply()
                    EventNotify.setKm(this, 0)
                }
                Arrival.schedule(this); EventNotify.schedule(this); show(this)
            }
            // Without location the list uses the chosen city; the hint is shown only when no city
            // is chosen yet.
            REQ_PLACES -> { if (!granted) { placesUseMe = false
                placesError = if (city == null) t("Ohne Standortfreigabe bitte zuerst eine Stadt wählen.") else ""
            }; placesKey = ""; show(this) }
            else -> if (granted) detectLocation(false)
        }
    }

    /**
     * The branches are tried top to bottom, so the innermost state closes first: on HOME with both
     * inList and placeOpen true, one back press leaves the list and the next closes the place.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps out of the current screen; on the home screen it asks before closing the app.
        when {
            detail != null -> { flushSave(); detail = null; show(this) }
            tab == Tab.HOME && placesMode -> { placesMode = false; show(this) }
            assignMode -> { assignMode = false; show(this) }
            // Leaving list mode also clears the search text and the category selection that put
            // the screen into it.
            tab == Tab.HOME && inList -> { inList = false; query = ""; selectedCats.clear(); show(this) }
            tab == Tab.HOME && placeOpen -> { placeOpen = false; show(this) }
            tab == Tab.TRIPS && tripId != null -> { tripId = null; show(this) }
            tab != Tab.HOME -> { tab = Tab.HOME; show(this) }
            else -> {
                val home = this
                AlertDialog.Builder(this).setTitle(t("App schließen?"))
                    .setMessage(t("Möchtest du LocalAppFinder wirklich verlassen?"))
                    .setPositiveButton(t("Schließen")) { _, _ ->
                        home.flushSave(); home.finish()
                    }
                    .setNegativeButton(t("Bleiben"), null).show()
            }
        }
    }

    /** One flat index. Also remembers the country flags each app is available in. */
    internal fun buildIndex() {
        // Insertion order follows the countries in the dataset, and that order carries into
        // allCountry's app list.
        val map = LinkedHashMap<String, AppEntry>()
        val byNameMap = HashMap<String, AppEntry>()
        val flags = HashMap<String, LinkedHashSet<String>>()
        val places = HashMap<String, LinkedHashSet<String>>()
        // Records, per app key, every place string it is listed under; the LinkedHashSet drops
        // repeats and keeps first-seen order.
        fun seen(a: AppEntry, where: String) {
            val k = UserData.keyOf(a)
            places.getOrPut(k) { LinkedHashSet() } += where
        }
        for (co in data.countries) {
            // World entries are skipped only when collecting places; the second pass still indexes
            // them and adds their flag.
            if (co.code == "WW") continue // world entries get no place
            for (a in co.apps) seen(a, "${co.flag} ${co.name}")
            // A city entry gives a label like "🇩🇪 Berlin, Deutschland", a country-wide entry just
            // "🇩🇪 Deutschland".
            for (ci in co.cities) for (a in ci.apps) seen(a, "${co.flag} ${ci.name}, ${co.name}")
        }
        for (co in data.countries) {
            for (a in co.apps + co.cities.flatMap { it.apps }) {
                val k = UserData.keyOf(a)
                // The first occurrence of a key wins; later duplicates only add flags.
                if (k !in map) map[k] = a
                val nk = UserData.norm(a.name)
                val prev = byNameMap[nk]
                // A name match without a package is replaced by one with a package; between two
                // with packages the first one stays.
                if (prev == null || (prev.pkg == null && a.pkg != null)) byNameMap[nk] = a
                // An app listed for a country and two of its cities still gets that flag once,
                // because the set removes duplicates.
                flags.getOrPut(k) { LinkedHashSet() } += co.flag
            }
        }
        index = map
        byName = byNameMap
        appCountries = flags.mapValues { it.value.take(6).joinToString("") }
        // The count covers every flag, so an app in nine countries shows six flags but a count of
        // 9.
        appCountryCount = flags.mapValues { it.value.size }
        appPlaces = places.mapValues { it.value.toList() }
        allCountry = Country("ALL", t("Alle Länder"), "🌐", map.values.toList(), emptyList())
    }

    /** Restores the last chosen country and city from the preferences. */
    internal fun restoreSelection() {
        val code = prefs.getString("country", null)
        val cityName = prefs.getString("city", null)
        auto = prefs.getBoolean("auto", false)
        // Fallback chain: the saved "ALL" becomes allCountry, then the saved code, then "DE", then
        // the first country; it is null only if the dataset has no countries.
        country = (if (code == "ALL") allCountry else null)
            ?: data.countries.find { it.code == code }
            ?: data.countries.find { it.code == "DE" } ?: data.countries.firstOrNull()
        // The city is restored only if a city of that name exists in the restored country;
        // otherwise it is null.
        city = country?.cities?.find { it.name == cityName }
        // A detected place name is kept only for an automatic selection that has no matching city.
        hereName = if (auto && city == null) prefs.getString("here", null) else null
    }

    internal fun setPlace(c: Country, ci: City?, isAuto: Boolean, here: String? = null) {
        country = c; city = ci; auto = isAuto
        hereName = if (isAuto && ci == null) here else null
        suggestion = null; openCats.clear(); allCitiesShown = false
        // Passing a null city or here name to putString removes that key, so a later restore finds
        // no city.
        prefs.edit().putString("country", c.code).putString("city", ci?.name).putBoolean("auto", isAuto)
            .putString("here", hereName).apply()
        // Every place change lands on HOME with the place screen open and clears list mode,
        // search, selected categories and the cached places list.
        tab = Tab.HOME; placeOpen = true; inList = false; placesMode = false; placesResult = null; placesKey = ""; selectedCats.clear(); query = ""; show(this)
    }

    /** Entries for the current city: its own plus the global ones. */
    internal fun currentEntries(): List<Pair<AppEntry, Boolean>> =
        Catalog.entriesFor(data, country, city, hiddenCats()).also { worldKeys = it.second }.first

    // hiding of apps and categories
    internal fun hiddenCats(): Set<String> = Catalog.hiddenCats(prefs)
    /**
     * Returns an empty set when the key is missing.
     */
    internal fun hiddenSet(key: String): Set<String> = prefs.getStringSet(key, emptySet()) ?: emptySet()
    internal fun setHidden(key: String, id: String, hidden: Boolean) {
        // A copy is edited because the set returned by SharedPreferences must not be modified;
        // writing a new instance also makes sure the change is stored.
        val s = HashSet(hiddenSet(key))
        if (hidden) s.add(id) else s.remove(id)
        prefs.edit().putStringSet(key, s).apply()
    }
    /**
     * Example: country code "DE" and city "Berlin" give "DE|Berlin".
     */
    internal fun cityId(co: Country, ci: City) = "${co.code}|${ci.name}"
    internal var allCitiesShown = false
    internal var catsBoxOpen = false      // hidden overview: drawer for hidden categories
    internal var hiddenBoxOpen = false    // hidden overview: drawer for hidden apps

    /**
     * Same "hiddenCats" set as hiddenCats(), but with inverted polarity: visible = true removes
     * the id.
     */
    internal fun setCatVisible(id: String, visible: Boolean) {
        val s = HashSet(hiddenCats())
        if (visible) s.remove(id) else s.add(id)
        prefs.edit().putStringSet("hiddenCats", s).apply()
    }

    // ---- categories ----
    internal val selectedCats = LinkedHashSet<String>()      // one or more selected categories

    /**
     * The getter builds a new Category on each access, so its title is computed again each time it
     * is read.
     */
    internal val restricted: Category
        get() = Category("restricted", t("Nur mit Voraussetzungen"), "🔒")

    /**
     * The restricted group is always appended after the dataset's categories.
     */
    internal fun allCats(): List<Category> = data.categories + restricted   // data categories + "only with conditions"
    internal fun catOf(a: AppEntry): String = Catalog.catOf(a)   // the group the app is FILED in

    /**
     * Fallback order: city, then detected place name, then country; with no city and hereName
     * "Potsdam" the title is "Potsdam".
     */
    internal fun placeTitle(): String = city?.name ?: hereName ?: country?.name ?: t("Kein Ort")

    override fun onPause() {
        flushSave()            // the autosave may still be pending
        val ctx = applicationContext // the Activity may die before the upload is done
        // After the local flush, a forced sync (only when logged in) and a widget refresh run on
        // the worker, using the application context.
        io.execute { if (Sync.loggedIn(ctx)) Sync.run(ctx, true); TripWidget.refresh(ctx) }
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        // Results without data and results other than RESULT_OK are ignored.
        val uri = result?.data ?: return
        if (resultCode != RESULT_OK) return
        try {
            // Export and pack write a file and return early; only import falls through with the
            // file text in out.
            val out = when (requestCode) {
                REQ_EXPORT -> {
                    val obj = JSONObject(UserData.exportJson())
                    obj.put("trips", Trips.exportArray())
                    // The "wt" mode truncates the target, so an older, longer file leaves no
                    // trailing bytes.
                    contentResolver.openOutputStream(uri, "wt")?.use { it.write(obj.toString(2).toByteArray()) }
                    toast(t("Backup gespeichert ({0} Einträge)", UserData.count())); return
                }
                REQ_PACK -> {
                    // Returns silently when no trip is marked for packing or that trip no longer
                    // exists.
                    val trip = Trips.get(packTripId ?: return) ?: return
                    contentResolver.openOutputStream(uri, "wt")?.use { it.write(packHtml(trip).toByteArray()) }
                    toast(t("Reisepaket gespeichert")); return
                }
                REQ_IMPORT -> contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return
                else -> return
            }
            // Entries are matched first through index and then through the byName fallback; r
            // reports matched, updated and unmatched.
            val r = UserData.import_(this, out, index, byName)
            // A backup without a trips array, or text that is not JSON, imports 0 trips instead of
            // failing the whole import.
            val tripsImported = try { Trips.import_(this, JSONObject(out).optJSONArray("trips")) } catch (_: Exception) { 0 }
            show(this)
            val sb = StringBuilder(t("{0} Einträge zugeordnet.", r.matched))
            if (tripsImported > 0) sb.append("\n" + t("{0} Reisen übernommen.", tripsImported))
            if (r.updated > 0) sb.append("\n" + t("{0} vorhandene Einträge durch neuere ersetzt.", r.updated))
            if (r.unmatched.isNotEmpty()) {
                sb.append("\n\n" + t("{0} nicht gefunden:", r.unmatched.size) + "\n")
                // At most 15 unmatched names are listed; with 20 unmatched, 15 lines are followed
                // by "…".
                sb.append(r.unmatched.take(15).joinToString("\n") { "• $it" })
                if (r.unmatched.size > 15) sb.append("\n…")
            }
            AlertDialog.Builder(this).setTitle(t("Backup eingespielt")).setMessage(sb.toString())
                .setPositiveButton("OK", null).apply {
                    // The neutral button appears only when some entries were unmatched, and opens
                    // the reassignment view in the MORE tab.
                    if (r.unmatched.isNotEmpty()) setNeutralButton(t("Gegenüberstellen")) { _, _ -> tab = Tab.MORE; assignMode = true; show(this@MainActivity) }
                }
                .show()
        } catch (e: Exception) {
            // Any failure, including unreadable files and JSON errors, ends in a dialog showing
            // the exception message.
            AlertDialog.Builder(this).setTitle(t("Fehler")).setMessage(e.message ?: e.toString()).setPositiveButton("OK", null).show()
        }
    }

    // ---------- palette + theme ----------
    class Palette(dark: Boolean) {
        /**
         * Every colour is fixed at construction, so switching themes needs a new Palette, as
         * onConfigurationChanged builds.
         */
        val bg          = if (dark) 0xFF0E0F12.toInt() else 0xFFF6F7F9.toInt()
        val card        = if (dark) 0xFF1A1C21.toInt() else 0xFFFFFFFF.toInt()
        val text        = if (dark) 0xFFECEEF2.toInt() else 0xFF15181D.toInt()
        val sub         = if (dark) 0xFF9BA0AA.toInt() else 0xFF6A707B.toInt()
        /**
         * Light text on dark in the dark theme and the reverse in light, with onAccent as the
         * matching inverse.
         */
        val accent      = if (dark) 0xFFFFFFFF.toInt() else 0xFF15181D.toInt()  // inverse CTA
        val onAccent    = if (dark) 0xFF15181D.toInt() else 0xFFFFFFFF.toInt()
        val accentSoft  = if (dark) 0xFF2A2D34.toInt() else 0xFFECEEF1.toInt()
        val warnSoft    = if (dark) 0xFF3A2F17.toInt() else 0xFFFFF6E5.toInt()
        val okSoft      = if (dark) 0xFF183324.toInt() else 0xFFE8F4EA.toInt()
        val ok          = if (dark) 0xFF7CD69A.toInt() else 0xFF1E8E3E.toInt()
        val tagBg       = if (dark) 0xFF4A3A12.toInt() else 0xFFFDECC8.toInt()
        val tagText     = if (dark) 0xFFFFD27A.toInt() else 0xFF8A5A00.toInt()
        val divider     = if (dark) 0xFF26292F.toInt() else 0xFFEDEEF1.toInt()
        val star        = 0xFFF2A900.toInt()   // same in both themes
        val heroA       = if (dark) 0xFF22252C.toInt() else 0xFF15181D.toInt()   // hero gradient
        val heroB       = if (dark) 0xFF30343D.toInt() else 0xFF2E323B.toInt()
        /**
         * The hero gradient stays dark in both themes, so its foreground colours do not depend on
         * dark.
         */
        val onHero      = 0xFFFFFFFF.toInt()        // hero stays dark in both themes
        val onHeroSub   = 0xDDFFFFFF.toInt()
    }

}
