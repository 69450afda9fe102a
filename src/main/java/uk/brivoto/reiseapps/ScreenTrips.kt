/*
 * Builds the trip list, the detail screen for one trip, and the dialogs that create, re-date or
 * delete trips. Every change mutates state and then calls show(), so each screen is rebuilt from
 * scratch each time. The file-level flags pastOpen and doneOpen keep the collapsible sections open
 * or closed across those rebuilds. Selecting a trip stores its id in tripId, and the back action
 * clears it. A new trip goes through pickPlaceDialog, then newTripDialog, then createTrip, then
 * askDates, and is stored with Trips.add and flushSave.
 */
package uk.brivoto.reiseapps

import app.ui.Category
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import java.util.Calendar

/* ---------- Reisen ---------- */

private var pastOpen = false
/**
 * Like pastOpen, this lives at file level rather than per trip, so expanding the done section on
 * one trip leaves it expanded when another trip is opened.
 */
private var doneOpen = false

/**
 * Splits all trips into upcoming and past by isPast. Upcoming trips are shown as cards; past ones
 * sit behind a toggle that flips pastOpen and rebuilds the screen.
 */
fun MainActivity.tripsScreen(): View {
    val root = vbox()
    root.addView(
        gradientHero(
            null, "🧳", t("Reisen"),
            t("Ziele vormerken und vorher alle Apps bereitlegen"),
            t("＋ Neue Reise") to { pickPlaceDialog() },
            top = true
        )
    )
    val all = Trips.all()
    val upcoming = all.filter { !it.isPast }
    val past = all.filter { it.isPast }
    // With no trips at all, the screen returns early with only the hero and the hint banner, so
    // the installed-app and hidden-category lookups are skipped.
    if (all.isEmpty()) {
        root.addView(
            banner(
                t("Noch keine Reise geplant. Tippe auf „＋ Neue Reise“ oder halte in der Länderliste ein Land oder eine Stadt gedrückt.\n\nDie App zeigt dann, welche wichtigen Apps für das Ziel noch fehlen, und du arbeitest sie der Reihe nach ab."),
                p.accentSoft
            )
        )
        return scrollPage(root)
    }
    // Computed once per render and handed to every card, so all cards count progress against the
    // same installed set.
    val installed = Catalog.installed(this)
    val hidden = hiddenCats()
    if (upcoming.isNotEmpty()) {
        root.addView(section(t("Anstehend")))
    }
    upcoming.forEach { tripCard(root, it, installed, hidden) }
    if (past.isNotEmpty()) {
        val toggle = hbox()
        toggle.setPadding(dp(24), dp(14), dp(24), dp(6))
        toggle.isClickable = true
        toggle.setOnClickListener { pastOpen = !pastOpen; show() }
        toggle.addView(
            label(t("VORBEI ({0})", past.size), 12f, p.sub, true),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        )
        toggle.addView(label(if (pastOpen) "▴" else "▾", 15f, p.accent, true))
        root.addView(toggle)
        // Past cards are added only while expanded; the toggle row with its count is shown
        // whenever there is at least one past trip.
        if (pastOpen) past.forEach { tripCard(root, it, installed, hidden) }
    }
    root.addView(
        label(t("Lange drücken auf eine Reise: Datum ändern oder löschen."), 12f, p.sub),
        lp(l = 24, t = 6, r = 24)
    )
    return scrollPage(root)
}

/**
 * Adds nothing when the trip's country code is no longer in data.countries. Progress is the number
 * of entries that Catalog.isDone accepts for this trip and installed set.
 */
private fun MainActivity.tripCard(root: LinearLayout, trip: Trip, installed: Set<String>, hiddenCats: Set<String>) {
    val country = data.countries.firstOrNull { it.code == trip.code } ?: return
    val entries = Catalog.tripEntries(data, trip, hiddenCats)
    val done = entries.count { Catalog.isDone(trip, it.first, installed) }
    val card = card(20f)
    card.setPadding(dp(16), dp(12), dp(16), dp(14))
    card.isClickable = true
    card.setOnClickListener { tripId = trip.id; show() }
    card.setOnLongClickListener { tripMenu(trip); true }
    val head = hbox()
    head.addView(label(country.flag, 30f, p.text), lp(w = WRAP_CONTENT, r = 12))
    val htxt = vbox()
    htxt.addView(label(trip.city ?: country.name, 17f, p.text, true))
    htxt.addView(
        label((if (trip.city != null) country.name + " · " else "") + Trips.whenText(trip), 13f, p.sub),
        lp(t = 1)
    )
    head.addView(htxt, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    // For example, 5 entries with 3 done gives "2 offen". Zero left shows the check mark, which
    // also happens when a trip has no entries at all.
    val left = entries.size - done
    head.addView(
        label(if (left == 0) "✓" else t("{0} offen", left), 13f, if (left == 0) p.ok else p.tagText, true)
    )
    card.addView(head)
    card.addView(progressLine(done, entries.size), lp(h = dp(6), t = 10))
    root.addView(card, lp(l = 14, r = 14, b = 10))
}

/**
 * Shows one trip: a hero with edit action, a progress summary with a shortcut to the next open
 * app, scope chips, the info and checklist cards, then open apps grouped by category and a
 * collapsible list of done apps.
 */
fun MainActivity.tripScreen(t: Trip): View {
    val root = vbox()
    val country = data.countries.firstOrNull { it.code == t.code }
    // The trip can outlive its country in the data; a placeholder hero with a back action is shown
    // instead of failing.
    if (country == null) {
        root.addView(gradientHero("‹  " + t("Reisen") to { tripId = null; show() }, "🧳", t("Ziel nicht gefunden"), t("Das Land ist nicht mehr in den Daten."), top = true))
        return scrollPage(root)
    }
    // Null when the trip has no city or the stored name no longer matches; setPlace and
    // tripPackCard receive it as is.
    val city = country.cities.firstOrNull { it.name == t.city }
    root.addView(
        gradientHero(
            "‹  " + t("Reisen") to { tripId = null; show() },
            country.flag,
            t.city ?: country.name,
            (if (t.city != null) country.name + " · " else "") + Trips.whenText(t),
            t("✏️ Ändern") to { tripMenu(t) },
            top = true
        )
    )

    val installed = Catalog.installed(this)
    // The freshly read set is stored together with the current time in installedCache and
    // installedTime.
    installedCache = installed
    installedTime = System.currentTimeMillis()
    val entries = Catalog.tripEntries(data, t, hiddenCats())
    // partition keeps the entry order, so the first open entry becomes the "next" suggestion
    // below.
    val (openApps, doneApps) = entries.partition { !Catalog.isDone(t, it.first, installed) }

    val summary = card(20f)
    summary.setPadding(dp(16), dp(12), dp(16), dp(14))
    summary.addView(
        label(
            if (openApps.isEmpty()) t("✓ Alles bereit für die Reise") else t("{0} von {1} Apps bereit", doneApps.size, entries.size),
            15f,
            if (openApps.isEmpty()) p.ok else p.text,
            true
        ),
        lp(b = 8)
    )
    summary.addView(progressLine(doneApps.size, entries.size))
    if (openApps.isNotEmpty()) {
        val next = openApps.first().first
        val nextChip = chip(
            t(
                when {
                    // A direct download link takes priority over webFirst, which in turn takes
                    // priority over the store wording; the same order picks the row button label
                    // in tripRow.
                    next.dl != null -> "▶  Nächste: {0} herunterladen"
                    webFirst(next) -> "▶  Nächste: {0} öffnen"
                    else -> "▶  Nächste: {0} installieren"
                }, next.name
            ),
            true
        ) { open(next, false) }
        nextChip.setPadding(dp(14), dp(9), dp(14), dp(9))
        summary.addView(nextChip, lp(w = WRAP_CONTENT, t = 12))
    }
    root.addView(summary, lp(l = 14, r = 14, b = 8))

    // Umfang: nur wichtige oder alle Apps, dazu Sprung zur Ortsansicht
    val scopeRow = hbox()
    scopeRow.setPadding(dp(18), dp(2), dp(18), dp(8))
    scopeRow.addView(
        chip(t("⭐ Wichtige"), !t.allApps) { t.allApps = false; Trips.touch(this, t); show() },
        lp(w = WRAP_CONTENT, r = 8)
    )
    scopeRow.addView(
        chip(t("Alle Apps"), t.allApps) { t.allApps = true; Trips.touch(this, t); show() },
        lp(w = WRAP_CONTENT, r = 8)
    )
    scopeRow.addView(chip(t("Ortsansicht ›"), false) { setPlace(country, city, false) }, lp(w = WRAP_CONTENT))
    root.addView(scopeRow)

    tripHolidays(root, t, country)
    tripPrides(root, t, country)
    countryInfoCard(root, country)
    tripChecklist(root, t, country)
    tripPackCard(root, t, country, city)

    if (openApps.isNotEmpty()) {
        root.addView(section(t("Noch offen ({0})", openApps.size)))
        tripGroups(root, t, openApps, false, installed)
    }

    if (doneApps.isNotEmpty()) {
        val toggle = hbox()
        toggle.setPadding(dp(24), dp(16), dp(24), dp(6))
        toggle.isClickable = true
        toggle.setOnClickListener { doneOpen = !doneOpen; show() }
        toggle.addView(
            label(t("ERLEDIGT ({0})", doneApps.size), 12f, p.sub, true),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        )
        toggle.addView(label(if (doneOpen) "▴" else "▾", 15f, p.accent, true))
        root.addView(toggle)
        if (doneOpen) tripGroups(root, t, doneApps, true, installed)
    }

    // Without entries, both app sections stay empty and this banner points to the wider scope.
    if (entries.isEmpty()) {
        root.addView(
            banner(t("Für dieses Ziel sind keine wichtigen Apps hinterlegt. Unter „Alle Apps“ siehst du alles."), p.warnSoft)
        )
    }
    root.addView(
        label(
            t("Installierte Apps zählen automatisch als erledigt. Mit ☐ hakst du Apps ab, die du nicht brauchst oder schon anders erledigt hast."),
            12f, p.sub
        ),
        lp(l = 24, t = 12, r = 24)
    )
    return scrollPage(root)
}

private fun MainActivity.tripGroups(root: LinearLayout, trip: Trip, list: List<Pair<AppEntry, Boolean>>, done: Boolean, installed: Set<String>) {
    val groups = list.groupBy { Catalog.catOf(it.first) }
    val ordered = allCats().filter { groups.containsKey(it.id) } +
        groups.keys.filter { gid -> allCats().none { it.id == gid } }
            .map { Category(it, it, "📱") }
    ordered.forEach { cat ->
        val inCat = groups[cat.id] ?: return@forEach
        val card = card()
        val ghead = hbox()
        ghead.setPadding(dp(16), dp(10), dp(16), dp(4))
        ghead.addView(label(cat.icon, 16f, p.text), lp(w = WRAP_CONTENT, r = 8))
        ghead.addView(label(cat.name, 14f, p.text, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        ghead.addView(label(inCat.size.toString(), 13f, p.sub))
        card.addView(ghead)
        inCat.forEachIndexed { idx, pair ->
            if (idx > 0) card.addView(divider(68))
            card.addView(tripRow(trip, pair.first, pair.second, done, installed))
        }
        root.addView(card, lp(l = 14, r = 14, b = 8))
    }
}

private fun MainActivity.tripRow(trip: Trip, app: AppEntry, isCity: Boolean, done: Boolean, installed: Set<String>): View {
    // An app without a package name never counts as installed here, whatever the installed set
    // holds.
    val installedNow = app.pkg != null && installed.contains(app.pkg)
    val row = hbox()
    row.setPadding(dp(10), dp(8), dp(12), dp(8))
    row.isClickable = true
    row.setOnClickListener { openDetail(app, isCity) }

    val key = UserData.keyOf(app)
    // Installed wins over manually ticked, which wins over empty. The colour follows done alone,
    // so an installed app in the open list gets the muted colour.
    val box = label(
        if (installedNow) "✅" else if (done) "☑️" else "☐",
        20f,
        if (done) p.ok else p.sub
    )
    box.gravity = Gravity.CENTER
    box.setPadding(dp(6), dp(6), dp(8), dp(6))
    // Installed apps count as done automatically, so their box has no click handler and cannot be
    // unticked.
    if (!installedNow) {
        box.setOnClickListener {
            // trip.done holds UserData keys; a tap toggles this app's key, persists the trip and
            // rebuilds the screen.
            if (trip.done.contains(key)) trip.done.remove(key) else trip.done.add(key)
            Trips.touch(this, trip)
            show()
        }
    }
    row.addView(box)
    row.addView(appIcon(app, installedNow))

    val text = vbox()
    text.setPadding(dp(12), 0, dp(8), 0)
    text.addView(label(app.name, 15f, if (done) p.sub else p.text, true).also { it.maxLines = 1; it.ellipsize = TextUtils.TruncateAt.END })
    // Non-null parts are joined with " · ". For example, an installed, essential, non-own app with
    // note "EU" gives "✓ installiert · Wichtig · EU"; an empty result adds no second line.
    val sub = listOf(
        if (installedNow) t("✓ installiert") else if (done) t("abgehakt") else null,
        if (app.cat == "entry") t("Einreise") else null,
        if (app.ess && !app.mine) t("Wichtig") else null,
        app.note.ifBlank { null }
    ).filterNotNull().joinToString(" · ")
    if (sub.isNotBlank()) {
        text.addView(
            label(sub, 12f, if (installedNow) p.ok else p.sub).also { it.maxLines = 2; it.ellipsize = TextUtils.TruncateAt.END },
            lp(t = 2)
        )
    }
    if (app.req.isNotBlank()) {
        text.addView(
            label("⚠ " + app.req, 12f, p.tagText, true).also { it.maxLines = 2; it.ellipsize = TextUtils.TruncateAt.END },
            lp(t = 2)
        )
    }
    row.addView(text, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

    // Ticked rows lose the action button unless the app is installed, in which case it offers to
    // open it.
    if (!done || installedNow) {
        val action = if (installedNow) t("Öffnen") else if (app.dl != null) "APK" else if (webFirst(app)) "Web" else storeShort()
        val btn = label(action, 12f, if (installedNow) p.onAccent else p.accent, true)
        btn.background = round(if (installedNow) p.accent else p.accentSoft, 16f)
        btn.setPadding(dp(12), dp(7), dp(12), dp(7))
        btn.setOnClickListener { open(app, installedNow) }
        row.addView(btn)
    }
    return row
}

private fun MainActivity.tripMenu(trip: Trip) {
    val items = arrayOf(t("📅 Datum ändern"), t("🗑️ Reise löschen"))
    AlertDialog.Builder(this)
        .setTitle(t("Reise ändern"))
        .setItems(items) { _, which ->
            when (which) {
                // The picker starts from the trip's current dates; both are replaced only when the
                // user confirms.
                0 -> askDates(trip.start, trip.end) { start, end ->
                    trip.start = start
                    trip.end = end
                    Trips.touch(this, trip)
                    show()
                }
                1 -> AlertDialog.Builder(this)
                    .setTitle(t("Reise löschen?"))
                    .setMessage(t("Die Reise und deine Häkchen dafür werden gelöscht. Deine Konten und Notizen bei den Apps bleiben."))
                    .setPositiveButton(t("Löschen")) { _, _ ->
                        Trips.remove(this, trip.id)
                        // Deleting the trip that is currently open clears tripId, so the rebuild
                        // does not look for a removed trip.
                        if (tripId == trip.id) tripId = null
                        show()
                    }
                    .setNegativeButton(t("Abbrechen"), null)
                    .show()
            }
        }
        .show()
}

/** Datumswahl ohne Pflicht: erst Anreise, dann optional Abreise. done(start, end). */
private fun MainActivity.askDates(startIso: String, endIso: String, done: (String, String) -> Unit) {
    // Chains two pickers: the start picker's callback opens the end picker, so done is only called
    // after the second step or a negative button. Cancelling either picker another way leaves done
    // uncalled.
    val s = Trips.calendarOf(startIso)
    DatePickerDialog(this, { _, y, m, d ->
        val start = Trips.dateString(y, m, d)
        // With no earlier end date, the end picker opens on the chosen start date.
        val e = Trips.calendarOf(if (endIso.isBlank()) start else endIso)
        DatePickerDialog(
            this,
            { _, y2, m2, d2 ->
                val end = Trips.dateString(y2, m2, d2)
                // An end before the start is replaced by the start; the check compares the two
                // date strings as text.
                done(start, if (end < start) start else end)
            },
            e.get(Calendar.YEAR), e.get(Calendar.MONTH), e.get(Calendar.DAY_OF_MONTH)
        ).also {
            it.setTitle(t("Abreise (Rückfahrt)"))
            // minDate already stops the picker from going before the start date.
            it.datePicker.minDate = Trips.calendarOf(start).timeInMillis
            // Keeps the chosen start and stores an empty end.
            it.setButton(DialogInterface.BUTTON_NEGATIVE, t("Ohne Rückfahrt")) { _, _ -> done(start, "") }
        }.show()
    }, s.get(Calendar.YEAR), s.get(Calendar.MONTH), s.get(Calendar.DAY_OF_MONTH)).also {
        it.setTitle(t("Anreise"))
        // Skipping the start stores both dates as empty strings, so the trip is saved undated.
        it.setButton(DialogInterface.BUTTON_NEGATIVE, t("Ohne Datum")) { _, _ -> done("", "") }
    }.show()
}

/** Reise anlegen — gibt es schon eine anstehende Reise zum selben Ziel, wird vorher nachgefragt. */
fun MainActivity.newTripDialog(co: Country, ci: City?) {
    // Matches an upcoming trip with the same country code and the same city name; a null city only
    // matches another country-level trip.
    Trips.all()
        .firstOrNull { it.code == co.code && it.city == ci?.name && !it.isPast }
        ?.let { existing ->
            val where = ci?.name ?: co.name
            AlertDialog.Builder(this)
                .setTitle(t("Schon geplant"))
                .setMessage(t("Für {0} gibt es schon eine Reise ({1}).", where, Trips.whenText(existing)))
                .setPositiveButton(t("Öffnen")) { _, _ ->
                    flushSave()
                    detail = null
                    tab = MainActivity.Tab.TRIPS
                    tripId = existing.id
                    show()
                }
                .setNeutralButton(t("Neue anlegen")) { _, _ -> createTrip(co, ci) }
                .setNegativeButton(t("Abbrechen"), null)
                .show()
            // Returns from newTripDialog itself, so createTrip below runs only when no matching
            // trip exists or the user picks "Neue anlegen".
            return
        }
    createTrip(co, ci)
}

private fun MainActivity.createTrip(co: Country, ci: City?) {
    // Nothing is created until askDates reports. After saving, the trip is opened on the trips tab
    // and the toast confirms it.
    askDates("", "") { start, end ->
        val trip = Trip(id = Trips.newId(), code = co.code, city = ci?.name, start = start, end = end)
        Trips.add(this, trip)
        flushSave()
        detail = null
        tab = MainActivity.Tab.TRIPS
        tripId = trip.id
        show()
        val where = ci?.name ?: co.name
        toast(t("Reise nach {0} gespeichert", where))
    }
}

/** Land/Stadt auswählen, das in die Reiseliste kommt. */
private fun MainActivity.pickPlaceDialog() {
    // Flache Liste: (Anzeigetext, Land, Stadt?) für Suche + Auswahl in einem
    val items = ArrayList<Triple<String, Country, City?>>()
    // The WW code is left out. Countries are sorted by name and each is followed by its own
    // cities, indented, so cities never appear without their country in the full list.
    data.countries.filter { it.code != "WW" }.sortedBy { it.name }.forEach { c ->
        items.add(Triple("${c.flag}  ${c.name}", c, null))
        c.cities.forEach { items.add(Triple("      ${it.name}  ·  ${c.name}", c, it)) }
    }
    val box = vbox()
    box.setPadding(dp(16), dp(8), dp(16), 0)
    val searchBox = EditText(this).apply { hint = t("Land oder Stadt"); isSingleLine = true }
    box.addView(searchBox)
    val listView = ListView(this)
    box.addView(listView, LinearLayout.LayoutParams(MATCH_PARENT, dp(380)))
    var filtered: List<Triple<String, Country, City?>> = items
    // Country rows match on the country name only; city rows match on the city name or any entry
    // in match. For example, "par" keeps a city named Paris but drops its country row unless that
    // country's name also contains "par".
    fun refresh(q: String) {
        val qq = q.trim().lowercase()
        filtered = if (qq.isEmpty()) items else items.filter { (_, c, ci) ->
            if (ci == null) c.name.lowercase().contains(qq)
            else ci.name.lowercase().contains(qq) || ci.match.any { m -> m.lowercase().contains(qq) }
        }
        // A new adapter is built from the filtered labels on every change, which keeps list
        // positions aligned with filtered.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, filtered.map { it.first })
    }
    // The first call fills the list before any text is typed.
    refresh(""); searchBox.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            refresh(s?.toString() ?: "")
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    val dlg = AlertDialog.Builder(this)
        .setTitle(t("Wohin geht die Reise?"))
        .setView(box)
        .setNegativeButton(t("Abbrechen"), null)
        .create()
    // pos indexes the current filtered list; getOrNull ignores a position that no longer exists.
    listView.setOnItemClickListener { _, _, pos, _ ->
        val (_, c, ci) = filtered.getOrNull(pos) ?: return@setOnItemClickListener
        // The picker closes first, then newTripDialog may open its own duplicate-check dialog.
        dlg.dismiss()
        newTripDialog(c, ci)
    }
    dlg.show()
}
