/*
 * Helpers for the event screens of HostActivity. They persist favorites, starred events and
 * filters in shared preferences, build chips and chat bubbles, and open full-screen dialogs for an
 * event chat and a web view. The UI helpers read the activity's colors and prefs and build views
 * through TripLayouts. Several listeners must see each other's updates, so that state is passed
 * around as Ref holders. Network and connection work runs on Background.executor, and the results
 * come back through callbacks or the listener objects.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

object EventUtils {

    @Volatile
    var cachedTime: Long? = null

    // Starred events are stored locally under "evStars".
    fun getStarredIds(ctx: Context): Set<String> =
        ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getStringSet("evStars", emptySet())!!

    /**
     * Favorites are a single newline-joined string under "favs". A country is keyed by its code
     * and a region by regionKey, so a country and one of its regions count as separate entries.
     * The method saves the list, shows a toast, then re-renders the screen.
     */
    fun toggleFavorite(activity: HostActivity, co: Country, region: Region?) {
        val id = if (region == null) co.code else HostActivity.regionKey(co, region)
        val ids = getFavorites(activity).toMutableList()
        // remove returns true only when the id was present, which turns the call into a toggle.
        // For example, toggling DE on the list [DE] stores an empty string.
        val added = if (ids.remove(id)) false else { ids.add(id); true }
        activity.prefs().edit().putString("favs", ids.joinToString("\n")).apply()
        showToast(activity, if (added) "\u2605 " + translate("{0} gemerkt", region?.name ?: co.name) else translate("Aus den Favoriten entfernt"))
        TripLayouts.renderScreen(activity, null)
    }

    /**
     * Saves the globe position, then closes the detail, list and overlay states and clears the
     * search and selection. This happens before rendering, so the new screen starts from a clean
     * state.
     */
    fun resetChatState(activity: HostActivity, viewMode: Boolean?, scrollToTop: Boolean) {
        activity.globe?.let { TripLayouts.saveGlobePosition(it, activity) }
        activity.detailOpen = false
        activity.listOpen = false
        activity.overlayOpen = false
        activity.searchQuery = ""
        activity.selection.clear()
        activity.scrollToTop = scrollToTop
        // A null viewMode, or the mode already shown, only re-renders. A different mode goes
        // through setHomeViewMode instead.
        if (viewMode == null || viewMode == activity.homeViewMode) TripLayouts.renderScreen(activity, null) else TripLayouts.setHomeViewMode(activity, viewMode)
    }

    fun showPostDialog(activity: HostActivity, pr: PrideEvent) {
        // The room identifier comes from EventTextFormatter and is shared by every listener built
        // below.
        val room = EventTextFormatter.format(pr)
        val col = TripLayouts.createColumn(activity)
        col.setPadding(TripLayouts.dpToPx(activity, 14), TripLayouts.dpToPx(activity, 10), TripLayouts.dpToPx(activity, 14), 0)
        col.addView(TripLayouts.createTextView(activity, EventMatcher.categoryLabel(pr) + " · " + pr.city, 13f, activity.colors().textMuted, false))
        col.addView(TripLayouts.createTextView(activity, translate("Nachrichten verschwinden nach 24 Stunden von selbst. Bitte respektvoll bleiben: keine Beleidigungen, keine Werbung, keine Daten anderer Personen. Unpassendes kannst du melden."), 12f, activity.colors().textMuted, false), TripLayouts.makeLayoutParams(activity, top = 6, bottom = 6))
        val msgCol = TripLayouts.createColumn(activity)
        val scroll = ScrollView(activity).apply { addView(msgCol) }
        col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        val statusBox = TripLayouts.createColumn(activity)
        col.addView(statusBox, TripLayouts.makeLayoutParams(activity, top = 6, bottom = 6))
        // These Ref holders are shared by the composer, send listener, poll tick, scheduler,
        // tracker and dismiss handler. Each reads .element when it runs, so later assignments
        // reach all of them.
        val loaded = Ref.ObjectRef<List<JSONObject>>()
        loaded.element = emptyList()
        val own = Ref.ObjectRef<JSONObject?>()
        val nick = Ref.ObjectRef<String>()
        nick.element = ""
        val occupied = Ref.BooleanRef()
        // occupied and error start out true; loaded starts empty and nick starts blank.
        occupied.element = true
        val error = Ref.BooleanRef()
        error.element = true
        val form = Ref.ObjectRef<ChatComposer>()
        val closer = Ref.ObjectRef<SendClickListener>()
        // The composer receives its own Ref, form, so it can reach itself through the shared
        // holder.
        form.element = ChatComposer(statusBox, own, activity, form, occupied, room, scroll, loaded, msgCol, error)
        val busy = Ref.BooleanRef()
        val scheduler = Ref.ObjectRef<PollScheduler>()
        // The send listener gets the scheduler Ref while it is still empty, because the scheduler
        // is built only further down. It must therefore read scheduler.element only when it runs.
        closer.element = SendClickListener(msgCol, scroll, room, occupied, busy, error, scheduler, loaded, own, nick, form, activity)
        val live = Ref.BooleanRef()
        live.element = true
        val scheduled = Ref.BooleanRef()
        val poll = Ref.ObjectRef<Runnable>()
        // The tick gets the send listener through closer and is itself stored in poll, so the
        // scheduler and tracker can re-run it.
        poll.element = ChatTick(occupied, live, scheduled, closer, 3)
        scheduler.element = PollScheduler(scheduled, activity, poll, occupied, live)
        // The tracker is registered for activity lifecycle callbacks. It is passed to the dismiss
        // handler together with poll and occupied.
        val tracker = ActivityTracker(activity, live, poll, occupied)
        activity.registerActivityLifecycleCallbacks(tracker)
        // A loading line fills the message column until its contents are replaced.
        msgCol.addView(TripLayouts.createTextView(activity, translate("Lädt …"), 14f, activity.colors().textMuted, false), TripLayouts.makeLayoutParams(activity, top = 12))
        val dia = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)
        val page = TripLayouts.createColumn(activity)
        page.setBackgroundColor(activity.colors().backgroundPrimary)
        val bar = TripLayouts.createRow(activity)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(TripLayouts.dpToPx(activity, 16), TripLayouts.dpToPx(activity, 10), TripLayouts.dpToPx(activity, 12), TripLayouts.dpToPx(activity, 6))
        bar.addView(TripLayouts.createTextView(activity, "\uD83D\uDCAC " + pr.name, 16f, activity.colors().surface, true), LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(ButtonFactory.createButton(activity, translate("Schließen"), true, DialogCloser(dia, 0)), TripLayouts.makeLayoutParams(activity, width = -2))
        page.addView(bar)
        page.addView(col, LinearLayout.LayoutParams(-1, 0, 1f))
        dia.setContentView(page)
        dia.window?.let {
            it.setLayout(-1, -1)
            it.setBackgroundDrawable(ColorDrawable(activity.colors().backgroundPrimary))
            it.setSoftInputMode(16)
            // Because the decor no longer fits the system windows, the page handles the window
            // insets itself through the listener below.
            it.setDecorFitsSystemWindows(false)
            page.setOnApplyWindowInsetsListener(InsetsListener(0))
        }
        val lastHeight = Ref.IntRef()
        // lastHeight starts at 0. The layout listener compares it with the scroll view's later
        // heights.
        scroll.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(scroll, lastHeight, page))
        dia.setOnDismissListener(DismissHandler(occupied, activity, poll, tracker, 0))
        dia.show()
        // The first tick runs immediately on the calling thread, after the dialog is shown.
        poll.element.run()
    }

    /**
     * Writes the whole list under "evFilters" with short keys, replacing the previous value. An
     * empty list stores "[]".
     */
    fun saveFilters(list: ArrayList<EventFilter>, activity: HostActivity) {
        val array = JSONArray()
        for (f in list) {
            val obj = JSONObject().put("n", f.name).put("a", f.area).put("z", f.zone).put("r", f.region)
                .put("km", f.radiusKm).put("k", f.category).put("s", f.search).put("st", f.starredOnly)
            array.put(obj)
        }
        activity.prefs().edit().putString("evFilters", array.toString()).apply()
    }

    // Adds a pill-shaped chip to the row; index counts the chips already added.
    fun addChip(activity: HostActivity, onDark: Boolean, row: LinearLayout, index: Ref.IntRef, text: String, selected: Boolean,
                onLongClick: (() -> Unit)?, onClick: () -> Unit): TextView {
        // On dark backgrounds the chip uses fixed color ints; otherwise it uses the theme's
        // onAccent or surface color.
        val color = if (onDark) {
            if (selected) -16052456 else -570425345
        } else {
            val h = activity.colors()
            if (selected) h.onAccent else h.surface
        }
        val view = TripLayouts.createTextView(activity, text, 13f, color, selected)
        view.gravity = Gravity.CENTER
        view.maxLines = 1
        // Only selected chips get a rounded background, with a 17 radius; unselected chips have
        // none.
        view.background = if (selected) TripLayouts.roundedBackground(activity, if (onDark) -1 else activity.colors().accent, 17f, null) else null
        view.setPadding(TripLayouts.dpToPx(activity, 13), TripLayouts.dpToPx(activity, 6), TripLayouts.dpToPx(activity, 13), TripLayouts.dpToPx(activity, 6))
        view.isClickable = true
        view.setOnClickListener(ClickAction(onClick, 1))
        if (onLongClick != null) {
            view.setOnLongClickListener(LongClickAction(onLongClick, 0))
        }
        // The first chip has no left margin, and every later chip gets 2.
        row.addView(view, TripLayouts.makeLayoutParams(activity, width = -2, left = if (index.element > 0) 2 else 0))
        // The counter is advanced so that the next call on the same row adds the margin.
        index.element++
        return view
    }

    /**
     * The request runs on the background executor. The done flag and the callback, which receives
     * a success flag and the response object, are handed to FlightRunnable.
     */
    fun postJsonAsync(activity: HostActivity, done: Ref.BooleanRef, endpoint: String, action: String, obj: JSONObject, callback: (Boolean, JSONObject) -> Unit) {
        Background.executor.execute(FlightRunnable(activity, endpoint, action, obj, done, callback, 0))
    }

    fun translate(key: String, vararg args: Any?): String = I18n.format(key, *args)

    /**
     * Below API 33 this returns true without a check. From API 33 on, it returns true only if
     * POST_NOTIFICATIONS is granted (0 is PERMISSION_GRANTED).
     */
    fun canPostNotifications(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0

    fun showErrorFromResponse(activity: HostActivity, obj: JSONObject) {
        // optString yields an empty string for a missing "fehler" field, so both a missing and a
        // blank field fall back to the generic message.
        val msg = obj.optString("fehler")
        showToast(activity, if (msg.isBlank()) translate("Das hat nicht geklappt.") else msg)
    }

    fun showToast(activity: HostActivity, s: String) = Toast.makeText(activity, s, Toast.LENGTH_SHORT).show()

    // Deterministic JSON text: object keys sorted, empty strings, false and empty containers left out.
    fun canonicalJson(value: Any?): String {
        var result = ""
        // null and JSONObject.NULL both produce an empty string, which callers treat as "left
        // out".
        if (value != null && value != JSONObject.NULL) {
            if (value is JSONObject) {
                // Keys are visited in sorted order. Each is mapped by CanonicalEntryMapper, and
                // null results are dropped; an object with no entries left yields "".
                val body = value.keys().asSequence().sorted().map(CanonicalEntryMapper(1, value)).filterNotNull().joinToString(",")
                if (body.isNotEmpty()) {
                    result = "{$body}"
                }
            } else if (value is JSONArray) {
                // Array elements keep their positions even when empty. [1,""] gives "[1,]", while
                // ["",false] gives the body ",", which is empty once the commas are removed, so
                // the whole array is left out.
                val body = (0 until value.length()).map { canonicalJson(value.opt(it)) }.joinToString(",")
                if (body.replace(",", "").isNotEmpty()) {
                    result = "[$body]"
                }
            } else if (value is String) {
                if (value.isNotEmpty()) {
                    result = JSONObject.quote(value)
                }
            } else if (value is Boolean) {
                if (value) {
                    result = "true"
                }
            } else {
                // Numbers and other values use toString, so 0 is kept as "0" even though false is
                // dropped.
                result = value.toString()
            }
        }
        return result
    }

    fun renderMessages(scroll: ScrollView, list: LinearLayout, messages: Ref.ObjectRef<List<JSONObject>>, activity: HostActivity,
                       session: Ref.ObjectRef<JSONObject?>, scrollToEnd: Ref.BooleanRef, room: String, busy: Ref.BooleanRef) {
        // Checked before the views are cleared, because removing them changes the scroll extent.
        // It is true when the user has scrolled up from the bottom.
        val notAtBottom = scroll.canScrollVertically(1)
        list.removeAllViews()
        if (messages.element.isEmpty()) {
            list.addView(TripLayouts.createTextView(activity, translate("Noch keine Nachrichten in den letzten 24 Stunden. Schreib die erste!"), 14f,
                activity.colors().textMuted, false), TripLayouts.makeLayoutParams(activity, top = 12, bottom = 12))
        }
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, I18n.locale)
        val dayFormat = SimpleDateFormat("EE", I18n.locale)
        // The Locale.ROOT day key compares calendar dates in the default zone. A message from
        // yesterday at 23:50 differs from today's key, so it gets the weekday prefix.
        val dayKeyFormat = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
        for (msg in messages.element) {
            val mine = msg.optBoolean("eigen")
            val bubble = TripLayouts.createColumn(activity)
            val h = activity.colors()
            bubble.background = TripLayouts.roundedBackground(activity, if (mine) h.bubbleOwn else h.bubble, 16f, activity.colors().outline)
            bubble.setPadding(TripLayouts.dpToPx(activity, 12), TripLayouts.dpToPx(activity, 8), TripLayouts.dpToPx(activity, 12), TripLayouts.dpToPx(activity, 8))
            val header = TripLayouts.createRow(activity)
            header.gravity = Gravity.CENTER_VERTICAL
            val date = Date(msg.optLong("t"))
            // Messages from another day also show the weekday.
            val time = (if (dayKeyFormat.format(date) != dayKeyFormat.format(Date())) dayFormat.format(date) + " " else "") + timeFormat.format(date)
            val name = msg.optString("n")
            header.addView(TripLayouts.createTextView(activity, name, 13f, activity.colors().surface, true))
            header.addView(TripLayouts.createTextView(activity, "  " + time, 12f, activity.colors().textMuted, false), LinearLayout.LayoutParams(0, -2, 1f))
            val id = msg.optString("id")
            // Own messages get a delete action. Other people's messages get a report action only
            // when the session object says "angemeldet".
            if (mine) {
                val delete = TripLayouts.createTextView(activity, translate("Löschen"), 12f, activity.colors().accent, true)
                delete.setPadding(TripLayouts.dpToPx(activity, 8), TripLayouts.dpToPx(activity, 4), 0, TripLayouts.dpToPx(activity, 4))
                delete.setOnClickListener(DeleteClickListener(list, scroll, room, id, busy, scrollToEnd, messages, session, activity))
                header.addView(delete)
            } else {
                val status = session.element
                if (status != null && status.optBoolean("angemeldet")) {
                    val reported = msg.optBoolean("gemeldet")
                    val label = if (reported) translate("Gemeldet") else translate("Melden")
                    val colors = activity.colors()
                    val report = TripLayouts.createTextView(activity, label, 12f, if (reported) colors.textMuted else colors.accent, true)
                    report.setPadding(TripLayouts.dpToPx(activity, 8), TripLayouts.dpToPx(activity, 4), 0, TripLayouts.dpToPx(activity, 4))
                    // An already reported message shows the muted label with no click listener, so
                    // it cannot be reported twice.
                    if (!reported) {
                        report.setOnClickListener(ReportClickListener(list, scroll, room, id, scrollToEnd, busy, messages, session, msg, activity))
                    }
                    header.addView(report)
                }
            }
            bubble.addView(header)
            val textView = TripLayouts.createTextView(activity, msg.optString("x"), 15f, activity.colors().surface, false)
            textView.setTextIsSelectable(true)
            bubble.addView(textView, TripLayouts.makeLayoutParams(activity, top = 2))
            val params = LinearLayout.LayoutParams(-1, -2)
            // A 36dp margin on the opposite side shifts own messages to the right and others'
            // messages to the left.
            params.setMargins(if (mine) TripLayouts.dpToPx(activity, 36) else 0, TripLayouts.dpToPx(activity, 3), if (mine) 0 else TripLayouts.dpToPx(activity, 36), TripLayouts.dpToPx(activity, 3))
            list.addView(bubble, params)
        }
        // Scrolls to the end if the user was already at the bottom or if the flag asked for it.
        // The flag is then reset, so a request applies to one render only.
        if (!notAtBottom || scrollToEnd.element) {
            scroll.post(ScrollToBottom(scroll, 1))
        }
        scrollToEnd.element = false
    }

    fun connectToServer(activity: HostActivity, force: Boolean) {
        // The connecting flag keeps a second call from starting another ConnectTask while one is
        // running.
        if (activity.connecting) return
        activity.connecting = true
        showProgress(translate("Verbinde mit dem Datenserver …"), activity, -1)
        Background.executor.execute(ConnectTask(activity, force, 0))
    }

    fun showWebDialog(activity: HostActivity, co: Country, region: Region?) {
        val dia = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)
        val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(activity.colors().backgroundPrimary) }
        val sources = activity.sources().map { it.first }
        val savedToken = Ref.ObjectRef<String>()
        // The token holder starts as "{}" and is shared by the JavaScript bridge and the
        // background loader.
        savedToken.element = "{}"
        val web = WebView(activity).apply {
            // JavaScript is enabled for the bridge registered below, while DOM storage, file
            // access and content access stay off.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            setBackgroundColor(activity.colors().backgroundPrimary)
            addJavascriptInterface(WebBridge(savedToken, activity, activity, sources, dia), "LafLoci")
            webViewClient = WebClient(activity)
        }
        page.addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        dia.setContentView(page)
        dia.window?.let {
            it.setLayout(-1, -1)
            it.setBackgroundDrawable(ColorDrawable(activity.colors().backgroundPrimary))
            it.setSoftInputMode(16)
            it.setDecorFitsSystemWindows(false)
            page.setOnApplyWindowInsetsListener(InsetsListener(2))
        }
        // The web view is handed to WebDismiss when the dialog is dismissed.
        dia.setOnDismissListener(WebDismiss(web, 1))
        dia.show()
        // Loading starts on the background executor after the dialog is already visible.
        Background.executor.execute(FlightRunnable(savedToken, activity, co, region, dia, web))
    }

    fun toggleStar(ctx: Context, p: PrideEvent): Boolean {
        val stars = getStarredIds(ctx)
        // Works on a copy, and LinkedHashSet keeps the existing order. The method returns true
        // when the event was added and false when it was removed.
        val updated = LinkedHashSet(stars)
        val removed = updated.remove(keyOf(p))
        val added = !removed
        if (!removed) {
            updated.add(keyOf(p))
        }
        val prefs = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)
        prefs.edit().putStringSet("evStars", updated).apply()
        // After every change it reschedules the event notification job and refreshes the widgets.
        scheduleEventNotifyJob(ctx)
        updateWidgetsAsync(ctx)
        return added
    }

    fun formatTime(millis: Long, zoneId: String?): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.ROOT)
        // A null or blank zone uses the device default. For example, 0 millis with "UTC" formats
        // as "00:00".
        sdf.timeZone = if (!zoneId.isNullOrBlank()) TimeZone.getTimeZone(zoneId) else TimeZone.getDefault()
        return sdf.format(Date(millis))
    }

    fun openLink(activity: HostActivity, u: String) {
        // Any exception from starting the activity, such as having no app to handle the link,
        // becomes a toast.
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) } catch (e: Exception) { showToast(activity, translate("Link lässt sich nicht öffnen")) }
    }

    fun firstPlaceName(activity: HostActivity, address: Address?): String? =
        listOf(address?.locality, address?.subAdminArea).firstOrNull { !it.isNullOrBlank() }
}
