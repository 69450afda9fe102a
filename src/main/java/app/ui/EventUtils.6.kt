/*
 * Builds several UI pieces for the host activity and handles the import, merge and notification
 * work behind them, all as stateless helpers on one shared object. buildUnassignedSection and
 * buildSubNav build view trees from the activity's current state. showImportDialog and
 * importFromUri start a booking import, which runs on Workers.executor. mergeBackupEntries and
 * indexByKey do a keyed three-way merge of JSON arrays. The two notification helpers post a
 * notification that reopens AppStart. The only shared state is lock, which serialises reads of the
 * stored base file, and cachedLabel, which importFromUri checks before the saved preference.
 */
package app.ui

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.InputFilter
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import uk.brivoto.reiseapps.AppStart
import uk.brivoto.reiseapps.R

object EventUtils {
    /**
     * Monitor held by loadBackupEntry while it reads and parses the base file, so reads through
     * this object never overlap.
     */
    val lock = Any()
    /**
     * Trip label that importFromUri tries first; when it is null, the "booking_trip" preference is
     * used instead.
     */
    var cachedLabel: String? = null
    @Volatile
    var cachedFlag: Boolean? = null
    @Volatile
    var cachedTimestamp: Long? = null
    @Volatile
    var cachedLongValue = 0L

    /**
     * Lists every stored registration whose app is missing from activity.apps, one card per entry,
     * with a header chip that fires ActionClick 23. When there is no such entry, it shows a single
     * message instead and returns early. Each card shows the entry's name, store ID, account line
     * and notes, an optional name-based suggestion, and a sideways-scrolling row of action
     * buttons. Both paths wrap the result with wrapWithCredits.
     */
    fun buildUnassignedSection(activity: HostActivity): ScrollView {
        val layout = TripLayouts.createColumn(activity)
        val moreChip = TripLayouts.createChip(activity, "‹  " + translate("Mehr"), ActionClick(activity, 23))
        // Each element pairs the app name the registration was stored under with the Registration
        // itself. The app name is later handed to the click handlers.
        val ungelistete = AppDataStore.entriesNotIn(activity.apps as Map<String?, AppEntry?>) as ArrayList<Pair<String, Registration>>
        layout.addView(
            TripLayouts.createSectionHeader(
                activity,
                moreChip,
                translate("Nicht zugeordnet"),
                translate("Einträge aus deinem Backup, deren App in den aktuellen Daten fehlt"),
                28f
            )
        )
        if (ungelistete.isEmpty()) {
            val emptyView = TripLayouts.createTextView(
                activity,
                translate("Alles zugeordnet. \uD83D\uDC4D"),
                14f,
                activity.palette().surfaceVariant,
                false
            )
            emptyView.setPadding(
                TripLayouts.dpToPx(activity, 24),
                TripLayouts.dpToPx(activity, 12),
                TripLayouts.dpToPx(activity, 24),
                0
            )
            layout.addView(emptyView)
            return TripLayouts.wrapWithCredits(activity, layout)
        }
        for ((appName, registration) in ungelistete) {
            val card = TripLayouts.createColumn(activity)
            card.background = TripLayouts.createRoundedDrawable(activity, activity.palette().backgroundSecondary, 22f, null)
            card.setPadding(
                TripLayouts.dpToPx(activity, 16),
                TripLayouts.dpToPx(activity, 12),
                TripLayouts.dpToPx(activity, 16),
                TripLayouts.dpToPx(activity, 12)
            )
            card.addView(TripLayouts.createTextView(activity, registration.name, 15f, activity.palette().surface, true))
            // A null package name is shown as the translated "keine" rather than as an empty ID.
            val packageId = registration.packageName ?: translate("keine")
            val storeView = TripLayouts.createTextView(
                activity,
                translate("Store-ID: {0}", packageId),
                12f,
                activity.palette().surfaceVariant,
                false
            )
            card.addView(storeView, TripLayouts.makeLayoutParams(activity, 0, 0, 0, 2, 0, 0, 55))
            // Joins only the parts that exist. A registered entry with account "x" gives
            // "Registriert · x". A blank account counts as absent. If neither part exists, the
            // line is skipped entirely.
            val registeredText = (if (registration.registered) translate("Registriert") else null)
            var account: String? = registration.account
            if (account.isNullOrBlank()) {
                account = null
            }
            val infoLine = listOfNotNull(registeredText, account).joinToString(" · ")
            if (infoLine.isNotEmpty()) {
                card.addView(
                    TripLayouts.createTextView(activity, "\uD83D\uDC64 $infoLine", 12f, activity.palette().onPrimary, true),
                    TripLayouts.makeLayoutParams(activity, 0, 0, 0, 2, 0, 0, 55)
                )
            }
            val notes: String = registration.notes
            if (!notes.isBlank()) {
                val notesView = TripLayouts.createTextView(activity, "\uD83D\uDCDD $notes", 12f, activity.palette().surfaceVariant, false)
                // Long notes are cut to three lines so one card cannot push the rest of the list
                // down.
                notesView.maxLines = 3
                card.addView(notesView, TripLayouts.makeLayoutParams(activity, 0, 0, 0, 2, 0, 0, 55))
            }
            // An empty normalized name yields no matches on purpose, because every string contains
            // the empty string and so every app would match.
            val base = AppDataStore.normalizeName(registration.name)
            val matches: List<AppEntry> =
                if (base.isEmpty()) emptyList() else activity.apps.values.filter {
                    val candidate = AppDataStore.normalizeName(it.name)
                    // A candidate matches when either normalized name contains the other,
                    // case-sensitively. For example, base "maps" matches candidate "mapsgo". At
                    // most five matches are kept, but only the first is used as the suggestion.
                    candidate.isNotEmpty() && (candidate.contains(base, false) || base.contains(candidate, false))
                }.take(5)
            val suggestion: AppEntry? = matches.firstOrNull()
            if (suggestion != null) {
                val line = buildString {
                    append(translate("Vorschlag: {0}", suggestion.name))
                    // Appends the suggested app's label from appLabels after a space, or nothing
                    // when it has no label.
                    append(run { activity.appLabels[AppDataStore.keyFor(suggestion)]?.let { " $it" } ?: "" })
                }
                card.addView(
                    TripLayouts.createTextView(activity, line, 12f, activity.palette().divider, true),
                    TripLayouts.makeLayoutParams(activity, 0, 0, 0, 6, 0, 0, 55)
                )
            }
            val buttons = TripLayouts.createRow(activity)
            buttons.setPadding(0, TripLayouts.dpToPx(activity, 8), 0, 0)
            // The accept button exists only when there is a suggestion. It passes that AppEntry
            // and the stored app name to AssignAppClick.
            if (suggestion != null) {
                buttons
                    .addView(
                        ButtonFactory.createButton(
                            activity,
                            translate("Vorschlag \u00fcbernehmen"),
                            true,
                            AssignAppClick(activity, appName, suggestion, 1)
                        ),
                        TripLayouts.makeLayoutParams(activity, -2, 0, 0, 0, 8, 0, 46)
                    )
            }
            // The boolean passed to createButton is true only when there is no suggestion. The
            // choose and delete buttons pass appName and registration to ListClick in opposite
            // orders, so each call resolves to a different ListClick constructor.
            buttons.addView(
                ButtonFactory.createButton(activity, translate("Andere App w\u00e4hlen"), suggestion == null, ListClick(activity, appName, registration)),
                TripLayouts.makeLayoutParams(activity, -2, 0, 0, 0, 8, 0, 46)
            )
            buttons.addView(
                ButtonFactory.createButton(activity, translate("L\u00f6schen"), false, ListClick(activity, registration, appName)),
                TripLayouts.makeLayoutParams(activity, -2, 0, 0, 0, 0, 0, 62)
            )
            // The button row sits in a HorizontalScrollView with its scrollbar hidden, so the
            // buttons can scroll sideways on narrow screens instead of being squeezed.
            val scrollRow = HorizontalScrollView(activity)
            scrollRow.isHorizontalScrollBarEnabled = false
            scrollRow.addView(buttons)
            card.addView(scrollRow)
            layout.addView(card, TripLayouts.makeLayoutParams(activity, 0, 0, 14, 0, 14, 10, 11))
        }
        layout.addView(
            TripLayouts.createTextView(
                activity,
                translate("Nicht zugeordnete Eintr\u00e4ge bleiben gespeichert. Kommt die App sp\u00e4ter in die Daten, wird sie automatisch erkannt."),
                12f,
                activity.palette().surfaceVariant,
                false
            ),
            TripLayouts.makeLayoutParams(activity, 0, 0, 24, 6, 24, 0, 35)
        )
        return TripLayouts.wrapWithCredits(activity, layout)
    }

    /**
     * Merges two edited copies of a keyed list against their common base. Keys present only in
     * oldEntries are dropped, since both sides removed them. Output order is cloud keys first,
     * then new-only keys, each in first-seen order.
     */
    fun mergeBackupEntries(oldEntries: JSONArray?, newEntries: JSONArray?, cloudEntries: JSONArray?, keyFn: (JSONObject) -> String): JSONArray {
        val oldMap = indexByKey(keyFn, oldEntries)
        val newMap = indexByKey(keyFn, newEntries)
        val cloudMap = indexByKey(keyFn, cloudEntries)
        val result = JSONArray()
        val allKeys = LinkedHashSet(cloudMap.keys)
        allKeys.addAll(newMap.keys)
        for (id in allKeys) {
            val base = oldMap[id]
            val merged = newMap[id]
            val cloud = cloudMap[id]
            // Three-way merge: a side still equal to the base yields to the other side.
            val chosen: JSONObject? =
                if (base != null) {
                    when {
                        // Deleted locally: the cloud copy is kept only if the cloud changed it
                        // since the base. Otherwise the deletion stands.
                        merged == null -> if (cloud != null && !equalsAsString(
                                cloud,
                                base
                            )
                        ) cloud else null

                        // With both sides present, the local copy wins unless it still equals the
                        // base. For example, base {a:1}, local {a:1} and cloud {a:2} gives {a:2}.
                        cloud != null -> if (equalsAsString(merged, base)) cloud else merged
                        else -> if (equalsAsString(merged, base)) null else merged
                    }
                } else {
                    // No base means the entry is new. The local copy is preferred over the cloud
                    // one.
                    merged ?: cloud
                }
            chosen?.let { result.put(it) }
        }
        return result
    }

    /**
     * Colours exactly one character, from index i up to i + 1. The index must be inside the text,
     * or setSpan throws.
     */
    fun colorCharacter(spannable: SpannableString, i: Int, color: Int) {
        spannable.setSpan(ForegroundColorSpan(color), i, i + 1, 0)
    }

    /**
     * Returns the object stored under key in "teilen-basis.json" in the no-backup files directory.
     * Any exception from reading or parsing is treated as an empty object, so a missing or corrupt
     * file yields null rather than an error.
     */
    fun loadBackupEntry(ctx: Context, key: String): JSONObject? {
        synchronized(lock) {
            return try {
                JSONObject(readFileText(File(ctx.noBackupFilesDir, "teilen-basis.json")))
            } catch (ignored: Exception) {
                JSONObject()
            }.optJSONObject(key)
        }
    }

    /**
     * Builds a key-to-object map that keeps array order. Non-object elements and empty keys are
     * skipped. When keys repeat, the first object wins. A null array gives an empty map.
     */
    fun indexByKey(keyFn: (JSONObject) -> String, array: JSONArray?): LinkedHashMap<String, JSONObject> {
        val result = LinkedHashMap<String, JSONObject>()
        if (array == null) {
            return result
        }
        val length = array.length()
        for (i in 0..<length) {
            val job = array.optJSONObject(i) ?: continue
            val key = keyFn(job).takeIf { it.length > 0 }
            if (key != null && !result.containsKey(key)) {
                result[key] = job
            }
        }
        return result
    }

    /**
     * A negative progress value makes the bar indeterminate. Any other value switches it to
     * determinate and sets that value.
     */
    fun showProgress(textValue: String, activity: HostActivity, progress: Int) {
        activity.progressPanel().visibility = 0
        activity.progressText.text = textValue
        if (progress < 0) {
            activity.progressBar().isIndeterminate = true
        } else {
            activity.progressBar().isIndeterminate = false
            activity.progressBar().progress = progress
        }
    }

    /**
     * Shows the booking-import dialog with a help text and a multi-line field capped at 20000
     * characters. The field is pre-filled only when preset is non-empty.
     */
    fun showImportDialog(activity: HostActivity, trip: Trip?, preset: String) {
        val layout = TripLayouts.createColumn(activity)
        layout.setPadding(
            TripLayouts.dpToPx(activity, 20),
            TripLayouts.dpToPx(activity, 4),
            TripLayouts.dpToPx(activity, 20),
            TripLayouts.dpToPx(activity, 8)
        )
        layout.addView(
            TripLayouts.createTextView(
                activity,
                translate("Kalenderdatei (.ics), Wallet-Pass (.pkpass) oder Screenshot der Buchung, oder den Text der Buchungsbestätigung. Gelesen wird nur auf deinem Gerät."),
                14f,
                activity.palette().surfaceVariant,
                false
            ),
            TripLayouts.makeLayoutParams(activity, 0, 0, 0, 0, 0, 8, 31)
        )
        val text =
            EditText
                (activity)
                .apply {
                    setTextColor(activity.palette().surface)
                    setTextSize(2, 14f)
                    inputType = 131073
                    minLines = 4
                    maxLines = 8
                    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20000))
                    hint = translate("Oder Text aus der Buchungsmail hier einfügen")
                    if (preset.isNotEmpty()) {
                        setText(preset)
                    }
                }
        layout.addView(text, TripLayouts.makeLayoutParams(activity, 0, 0, 0, 0, 0, 0, 63))
        // All three buttons get null listeners here. Their behaviour comes from
        // ImportDialogListener, which is attached before show() so that it runs once the dialog's
        // buttons exist.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(translate("\uD83D\uDCE5 Buchung \u00fcbernehmen"))
            .setView(layout)
            .setPositiveButton(translate("Text auslesen"), null)
            .setNeutralButton(
                translate("\uD83D\uDCC4 Datei oder Screenshot w\u00e4hlen"),
                null
            )
            .setNegativeButton(translate("Abbrechen"), null)
            .create()
        dialog.setOnShowListener(ImportDialogListener(dialog, text, activity, trip))
        dialog.show()
    }

    /**
     * Posts a notification on the "events_nah" channel that opens AppStart. If there is no
     * NotificationManager, nothing happens.
     */
    fun showNearbyEventNotification(context: Context, id: Int, title: String, message: String) {
        val notificationManager =
            context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            "events_nah",
            translate("Termine in der Nähe"),
            3
        )
        channel.description = translate("Hinweis, wenn in deiner Nähe ein Termin beginnt")
        // Runs on every call. Creating a channel that already exists does not make a second one,
        // so this only keeps the channel's name and description current.
        notificationManager.createNotificationChannel(channel)
        val intent = Intent(context, AppStart::class.java).setFlags(805306368)
        // The notification id is also used as the PendingIntent request code, so each id gets its
        // own pending intent, and a repeated id replaces the earlier notification.
        val pendingIntent = PendingIntent
            .getActivity(
                context,
                id,
                intent,
                67108864 or 134217728
            )
        val notification = Notification.Builder(context, "events_nah")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Any exception from notify is swallowed, so posting a notification never fails the
        // caller.
        try {
            notificationManager.notify(id, notification)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Builds the key that identifies a starred event by joining name, country code and start with
     * "|". For example, "Parade", "DE" and start s give "Parade|DE|s".
     */
    fun keyOf(p: PrideEvent) = "${p.name}|${p.countryCode}|${p.start}"

    /**
     * Starts importing a shared file into the current booking trip. The trip label comes from
     * cachedLabel, or from the "booking_trip" preference when that is null. If no trip matches the
     * label, a toast asks the user to retry and nothing is queued. Otherwise ImportTask runs on
     * Workers.executor, off the calling thread.
     */
    fun importFromUri(activity: HostActivity, uri: Uri) {
        val existingTrip = HolidayStore.findTrip(cachedLabel ?: activity.prefs().getString("booking_trip", null))
        if (existingTrip == null) {
            showToast(
                activity,
                translate("Die Reise zu dieser Buchung wurde nicht gefunden. Bitte noch einmal versuchen.")
            )
            return
        }
        Workers.executor.execute(ImportTask(activity, uri, existingTrip, 0))
    }

    /**
     * Posts nothing unless hasNotificationPermission passes. If the manager is missing, the
     * channel step is skipped and the final notify call does nothing.
     */
    fun showArrivalNotification(context: Context, id: Int, title: String, message: String, intent: Intent) {
        if (!hasNotificationPermission(context)) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager != null) {
            val channel = NotificationChannel("arrival", translate("Ankommen und Reisen"), 3)
            channel.description = translate("Hinweis, wenn du in einem neuen Land bist, und Erinnerung vor geplanten Reisen")
            manager.createNotificationChannel(channel)
        }
        // This changes the caller's Intent in place: its target becomes AppStart, and setFlags
        // replaces any flags the caller had set.
        intent.setClass(context, AppStart::class.java)
        intent.setFlags(805306368)
        val existingPi = PendingIntent.getActivity(context, id, intent, 67108864 or 134217728)
        val notification = Notification.Builder(context, "arrival").setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setContentIntent(existingPi)
            .setAutoCancel(true)
            .build()
        val notifyManager = context.getSystemService(NotificationManager::class.java)
        notifyManager?.notify(id, notification)
    }

    fun containsEntry(ctx: Context, p: PrideEvent) = getStarredIds(ctx).contains(keyOf(p))

    /**
     * Rebuilds the sub-navigation bar for the current tab. Every addOptionButton and submitText
     * call receives counter. The pill row is attached, and the box's visibility set, based on
     * whether counter.element is above zero afterwards. With a detail app open, or on tabs with no
     * case below, no buttons are added here.
     */
    fun buildSubNav(activity: HostActivity) {
        activity.subNavRow().removeAllViews()
        val idle = TripLayouts.isHomeScreenIdle(activity)
        val layout = TripLayouts.createRow(activity)
        layout.gravity = 16
        // The idle home screen uses fixed colours, while other screens take theirs from the
        // palette. The same split decides the box background at the end.
        layout.background = if (idle) {
            TripLayouts.createRoundedDrawable(activity, -15459802, 20f, 872415231)
        } else {
            TripLayouts.createRoundedDrawable(activity, activity.palette().backgroundSecondary, 20f, activity.palette().success)
        }
        layout.setPadding(
            TripLayouts.dpToPx(activity, 3),
            TripLayouts.dpToPx(activity, 3),
            TripLayouts.dpToPx(activity, 3),
            TripLayouts.dpToPx(activity, 3)
        )
        val counter = Ref.IntRef()
        val detail = activity.detailApp
        if (detail == null) {
            when (activity.currentTab.ordinal) {
                0 -> {
                    // Welt and Liste can only be active when no overlay is open and the visited
                    // view is off. showMap then decides which of the two is highlighted.
                    val weltActive = !activity.overlayOpen && !activity.showVisited
                    addOptionButton(
                        activity,
                        idle,
                        layout,
                        counter,
                        translate("\uD83C\uDF0D Welt"),
                        weltActive && activity.showMap,
                        null,
                        ActionClick(activity, 14)
                    ).tag = "tour_sub_welt"
                    addOptionButton(
                        activity,
                        idle,
                        layout,
                        counter,
                        translate("\u2630 Liste"),
                        weltActive && !activity.showMap,
                        null,
                        ActionClick(activity, 15)
                    ).tag = "tour_sub_liste"
                    val visitedCounts = TripLayouts.visitedCounts(activity)
                    addOptionButton(
                        activity,
                        idle,
                        layout,
                        counter,
                        translate("\uD83D\uDDFA\uFE0F Besucht {0}/{1}", visitedCounts.first, visitedCounts.second),
                        activity.showVisited,
                        null,
                        ActionClick(activity, 16)
                    ).tag = "tour_sub_besucht"
                }

                // Buttons appear only in the trip list, not inside an open trip. For example, five
                // trips with two finished give "Geplant (3)" and "Archiv (2)".
                1 -> {
                    if (activity.openTrip == null) {
                        val trips = HolidayStore.allTrips()
                        val planned = trips
                            .count { !it.isFinished() }
                        val archiv = trips.size - planned
                        addOptionButton(
                            activity,
                            idle,
                            layout,
                            counter,
                            translate("\uD83E\uDDF3 Geplant ({0})", planned),
                            !activity.showArchive,
                            null,
                            ActionClick(activity, 17)
                        )
                        addOptionButton(
                            activity,
                            idle,
                            layout,
                            counter,
                            translate("\uD83D\uDDC4\uFE0F Archiv ({0})", archiv),
                            activity.showArchive,
                            null,
                            ActionClick(activity, 18)
                        )
                    }
                }

                2 -> {
                    TextSubmitter(activity, idle, layout, counter).apply {
                        val active = loadEventFilter(activity)
                        val presets = loadFilters(activity)
                        // activeIndex is the first saved preset that equals the active filter
                        // apart from its name, or -1 if none does. The fixed buttons below can be
                        // highlighted only when no preset matched.
                        val activeIndex = presets.indexOfFirst { p -> p.equalsExceptName(active) }
                        if (ComparatorTask.usesCategoryFilters(activity)) {
                            submitText(
                                translate("\uD83C\uDF84 F\u00fcr alle"),
                                activeIndex < 0 && active.art == "allg",
                                null,
                                ActionClick(activity, 4)
                            )
                            submitText(
                                translate("\uD83C\uDF89 Veranstaltungen"),
                                activeIndex < 0 && active.art == "fest",
                                null,
                                ActionClick(activity, 5)
                            )
                            submitText(
                                translate("\uD83C\uDFF3\uFE0F\u200D\uD83C\uDF08 Pride & CSD"),
                                activeIndex < 0 && active.art == "pride",
                                null,
                                ActionClick(activity, 6)
                            )
                        } else {
                            // When category filters are not used, this single button is active
                            // only if no preset matched and describeFilterParts finds no parts in
                            // the active filter.
                            submitText(
                                translate("\uD83C\uDF89 Alle Events"),
                                activeIndex < 0 && describeFilterParts(activity, active).isEmpty(),
                                null,
                                ActionNav(2, active, activity)
                            )
                        }
                        // Each preset button gets its index-based PresetIndexClick and an
                        // ActionNav that applies that preset. It is highlighted only when its
                        // index equals activeIndex.
                        presets.forEachIndexed { i, preset ->
                            submitText(
                                "\uD83D\uDD16 " + preset.name,
                                i == activeIndex,
                                PresetIndexClick(activity, i, 0),
                                ActionNav(0, preset, activity)
                            )
                        }
                        // The custom-filter button is never shown as active.
                        submitText(
                            translate("\uFF0B Eigener Filter"),
                            java.lang.Boolean.FALSE,
                            null,
                            ActionClick(activity, 2)
                        )
                    }
                }

                // The collection tab offers apps and countries. The active button follows
                // collectionTab being "apps" or "laender". The countries label shows the
                // visitedCounts pair as "first/second".
                4 -> {
                    addOptionButton(
                        activity,
                        idle,
                        layout,
                        counter,
                        translate("\u2605 Apps"),
                        activity.collectionTab == "apps",
                        null,
                        ActionClick(activity, 19)
                    )
                    val visitedCounts = TripLayouts.visitedCounts(activity)
                    addOptionButton(
                        activity,
                        idle,
                        layout,
                        counter,
                        translate("\uD83D\uDDFA\uFE0F L\u00e4nder {0}/{1}", visitedCounts.first, visitedCounts.second),
                        activity.collectionTab == "laender",
                        null,
                        ActionClick(activity, 20)
                    )
                }
            }
        }
        if (counter.element > 0) {
            activity.subNavRow().addView(layout, TripLayouts.makeLayoutParams(activity, -2, 0, 0, 0, 0, 0, 62))
        }
        activity.subNavBox.visibility = if (counter.element <= 0) 8 else 0
        activity.subNavBox.setBackgroundColor(
            if (idle) {
                -16052456
            } else {
                activity.palette().backgroundPrimary
            }
        )
    }

    /**
     * Tries the targets in a fixed order and stops at the first that applies. First comes the
     * app's launch intent, if preferLaunch is set and getLaunchIntentForPackage finds one. Then
     * comes the app's link through openLink. Then comes its url in a VIEW intent, but only while
     * isActiveEvent holds. The fallback is the store page through openStoreFor.
     */
    fun openTarget(activity: HostActivity, app: AppEntry, preferLaunch: Boolean) {
        if (preferLaunch) {
            val packageId = app.packageName
            if (packageId != null) {
                val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageId)
                if (launchIntent != null) {
                    activity.startActivity(launchIntent)
                    return
                }
            }
        }
        // A non-null link always returns here, so the url and store steps are reached only for
        // apps without a link.
        app.link?.let {
            openLink(activity, it)
            return
        }
        if (isActiveEvent(activity, app)) {
            app.url?.let {
                activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(it)))
                return
            }
        }
        TripLayouts.openStoreFor(activity, app)
    }
}
