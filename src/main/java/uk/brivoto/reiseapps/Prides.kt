/*
 * Builds the app's Pride and CSD views as extension functions on MainActivity: a card of upcoming
 * dates for a place, a live search dialog, a swipeable month calendar, a calendar subscription
 * flow and a card of dates during a trip. Every list of dates in these views is drawn by
 * prideLines, one row per entry. The month view keeps its mode, radius, shown month and selected
 * day in local variables captured by a draw closure, which rebuilds the whole sheet after each
 * change; mode and radius also go to prefs. Subscribing runs from prideSubscribe to
 * prideSubscribeGo, which passes the feed URL to Google Calendar, another calendar app or the
 * clipboard.
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Adds one vertical row to box for each entry of list, in the given order. withCountry appends the
 * country name after the city; the name is looked up by cc in data.countries, falling back to the
 * raw code. km and chats are optional: without km no distance appears, and without chats the chat
 * chip shows no counter.
 */
fun MainActivity.prideLines(
    box: LinearLayout,
    list: List<Pride>,
    withCountry: Boolean,
    km: ((Pride) -> Double)? = null,
    chats: ((Pride) -> Int)? = null
) {
    for (x in list) {
        val row = vbox(); row.setPadding(dp(16), dp(7), dp(16), dp(7))
        val badge = PrideUtil.badge(x)
        // An empty badge adds nothing. A badge starting with the green circle is drawn green and
        // any other badge amber.
        if (badge.isNotEmpty())
            row.addView(
                label(
                    badge,
                    12f,
                    if (badge.startsWith("🟢")) 0xFF1E8E3E.toInt() else 0xFFB45309.toInt(),
                    true
                ), lp(b = 2)
            )
        if (PrideUtil.isFest(x))
            row.addView(
                label(
                    PrideUtil.festLabel(x),
                    12f,
                    p.accent,
                    true
                ), lp(b = 2)
            )
        row.addView(label(x.name, 15f, p.text, true))
        // The country name is only added when withCountry is set.
        val place = if (withCountry) "${x.city} · ${data.countries.firstOrNull { it.code == x.cc }?.name ?: x.cc}"
                    else x.city
        // Distances of 40000 km or more are dropped, which also hides Double.MAX_VALUE. For
        // example, 312.6 km is rounded and shown as "  ·  313 km".
        val dist = if (km != null) km(x).let { if (it < 40000) "  ·  ${Math.round(it)} km" else "" } else ""
        row.addView(label("📅 ${PrideUtil.whenLabel(x)}  ·  📍 $place$dist",
            13f, if (x.start.isEmpty()) p.sub else p.accent), lp(t = 2))
        // Only http and https URLs give a website line and make the whole row open the page when
        // tapped.
        val hasUrl = x.url.startsWith("https://") || x.url.startsWith("http://")
        // Unter dem Termin: Website links, daneben Chatraum und, wenn er
        // ein festes Datum hat, der Merken-Stern.
        val actions = hbox(); actions.gravity = Gravity.CENTER_VERTICAL
        if (hasUrl) {
            val host = Uri.parse(x.url).host.orEmpty().removePrefix("www.")
            actions.addView(label("🌐 ${t("Homepage")}: $host", 12f, p.accent),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.isClickable = true
            row.setOnClickListener { openUrl(x.url) }
        }
        else actions.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        // When no chats function is given, the count is 0 and the chip shows no counter.
        val n = chats?.invoke(x) ?: 0
        // Chat-Knopf, mit Zähler, sobald es Nachrichten gibt.
        val chat = chip(if (n > 0) t("💬 Chat ({0})", n) else t("💬 Chat"), false) { openChat(x) }
        chat.contentDescription = t("Chatraum zu {0}", x.name)
        actions.addView(chat, lp(-2, l = 8))
        if (x.start.isNotEmpty()) {
            // Stern nur bei festen Terminen.
            val on = EventNotify.starred(this, x)
            // lateinit lets the click lambda refer to the chip it is being built for.
            lateinit var star: TextView
            star = chip(if (on) "★" else "☆", on) {
                val now = EventNotify.toggleStar(this, x)
                if (now) {
                    // Ab Android 13 braucht die Mitteilung am Vortag eine Erlaubnis.
                    if (!Arrival.canNotify(this) && Build.VERSION.SDK_INT >= 33)
                        requestPermissions(
                            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), MainActivity.REQ_NOTIFY
                        )
                    toast(t("⭐ Gemerkt – du bekommst am Vortag eine Mitteilung."))
                } else toast(t("Nicht mehr gemerkt"))
                // Updates this star in place, so rows in a dialog show the new state too.
                star.text = if (now) "★" else "☆"
                star.contentDescription = if (now) t("Nicht mehr merken") else t("Merken")
                show()
            }
            star.contentDescription = if (on) t("Nicht mehr merken") else t("Merken")
            actions.addView(star, lp(-2, l = 8))
        }
        row.addView(actions, lp(t = 4))
        box.addView(row)
    }
}

/**
 * Shows the upcoming dates for a country, or worldwide when co is null, as taken from
 * PrideUtil.forPlace with festivals removed. The header and card only appear when at least one
 * date is left. The chip row and the source note below are always added.
 */
fun MainActivity.prideCard(c: LinearLayout, co: Country?, city: City?) {
    // Festivals gehören nicht in die Pride-Liste, sondern nach
    // "Veranstaltungen".
    val all = PrideUtil.forPlace(data.prides, co, city).filter { !PrideUtil.isFest(it) }
    if (all.isNotEmpty()) {
        c.addView(
            label(
                if (co == null) t("🏳️‍🌈 PRIDE & CSD: DIE NÄCHSTEN WELTWEIT")
                   else t("🏳️‍🌈 PRIDE & CSD IN {0}", co.name.uppercase(I18n.locale())),
                13f, p.sub, true
            ),
            lp(l = 24, t = 16, r = 24, b = 6)
        )
        val card = card(22f); card.setPadding(0, dp(6), 0, dp(6))
        // Erst fünf Termine, nach "Alle anzeigen" die ganze Liste.
        val shown = if (prideAll) all else all.take(5)
        // Country names are only needed in the worldwide view, where entries from several
        // countries are mixed.
        prideLines(card, shown, co == null)
        if (all.size > shown.size)
            card.addView(label(t("Alle {0} Termine anzeigen", all.size), 14f,
                p.accent, true).apply {
                    setPadding(dp(16), dp(8), dp(16), dp(8))
                    isClickable = true
                    setOnClickListener { prideAll = true; show() }
                })
        c.addView(card, lp(l = 14, r = 14, b = 4))
    }
    // Immer da, auch ohne einen einzigen Termin.
    val row = hbox(); row.setPadding(dp(18), dp(4), dp(18), dp(4))
    // The first chip goes to the events view with "fest"; search, month view and subscription use
    // the "pride" kind.
    row.addView(chip(t("🎉 Veranstaltungen"), true) { openEvents("fest") },
        lp(-2, r = 8))
    row.addView(chip(t("🔎 Suchen"), false) { prideSearch("pride") },
        lp(-2, r = 8))
    row.addView(chip(t("📅 Monatsansicht"), false) { prideMonth(co, "pride") },
        lp(-2, r = 8))
    row.addView(chip(t("🔔 Kalender abonnieren"), false) { prideSubscribe(co, "pride") },
        lp(-2))
    val scroll = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false; addView(row)
    }
    c.addView(scroll)
    // Quelle ausweisen: die Termine stammen von den Webseiten der
    // Veranstalter.
    c.addView(label(t("Termine von den Webseiten der Veranstalter, ohne Gewähr. Tippen öffnet die Webseite."),
        11f, p.sub), lp(l = 24, r = 24, b = 4))
}

/**
 * Die Pride-Suche: ein Suchfeld, das beim Tippen filtert.
 */
fun MainActivity.prideSearch(art: String) {
    // The search field calls refresh on each change. refresh clears the list and runs
    // PrideSearch.find again; a blank query shows only the hint.
    val wrap = vbox(); wrap.setPadding(dp(8), dp(8), dp(8), 0)
    val info = label("", 13f, p.sub)
    val list = vbox()
    val scroll = ScrollView(this).apply { addView(list) }
    fun refresh(q: String) {
        list.removeAllViews()
        if (q.isBlank()) {
            info.text = t("Stadt, Land oder Name eingeben, z. B. München oder Munich.")
            return
        }
        // The lambda turns a country code into its name so queries can match country names; an
        // unknown code stays as it is.
        val hits = PrideSearch.find(data.prides, q, art) { cc ->
            data.countries.firstOrNull { it.code == cc }?.name ?: cc
        }
        info.text = if (hits.isEmpty())
            t("Nichts gefunden. Versuch es mit dem Namen der Stadt oder des Landes.")
        else t("{0} Termine gefunden", hits.size)
        // The info line counts all hits, but at most 80 rows are drawn. For example, 200 hits show
        // "200 Termine gefunden" with the first 80 listed.
        prideLines(list, hits.take(80), true)
    }
    wrap.addView(searchBox(if (art == "fest") t("Veranstaltung suchen") else t("Pride suchen"),
        "", true, { refresh(it) }, null))
    wrap.addView(info, lp(l = 8, t = 8, r = 8, b = 4))
    wrap.addView(scroll, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(420)))
    // The first call puts the hint text in place before the dialog opens.
    refresh("")
    AlertDialog.Builder(this)
        .setTitle(if (art == "fest") t("🔎 Veranstaltung suchen") else t("🔎 Pride suchen"))
        .setView(wrap).setNegativeButton(t("Schließen"), null).show()
}

/**
 * Den Pride-Kalender als Abo anbieten: weltweit oder nur für das Land.
 */
fun MainActivity.prideSubscribe(co: Country?, art: String = "pride") {
    // Festivals haben ihr eigenes Abo.
    if (art == "fest") { prideSubscribeGo(this, "FEST"); return }
    // With a country, the positive button subscribes to that country only and the neutral one to
    // the worldwide feed; without a country, only the worldwide button is offered. For "fest", no
    // dialog is shown and "FEST" goes straight to the subscription.
    val b = AlertDialog.Builder(this)
        .setTitle(t("🔔 Kalender abonnieren"))
        .setMessage(t("Im Abo stehen alle Termine mit festem Datum. Neue Termine kommen von selbst dazu, dein Kalender holt sie etwa einmal am Tag."))
    if (co == null) {
        // weltweite Ansicht: nur das weltweite Abo
        b.setPositiveButton(t("Weltweit")) { _, _ -> prideSubscribeGo(this, null) }
    } else {
        b.setPositiveButton(t("Nur {0}", co.name)) { _, _ -> prideSubscribeGo(this, co.code) }
        b.setNeutralButton(t("Weltweit")) { _, _ -> prideSubscribeGo(this, null) }
    }
    b.show()
}

/**
 * code is null for the worldwide feed, a country code, or "FEST", and is passed unchanged to
 * PrideFeed.url.
 */
private fun prideSubscribeGo(a: MainActivity, code: String?) {
    val url = PrideFeed.url(code)
    val webcal = url.replaceFirst("https://", "webcal://")
    // The item order must match the indexes in the when below: 0 Google, 1 other app, anything
    // else copy.
    val items = arrayOf<CharSequence>(t("Google Kalender"), t("Andere Kalender-App"), t("Link kopieren"))
    AlertDialog.Builder(a)
        .setTitle(t("🔔 Kalender abonnieren"))
        .setItems(items) { _, which ->
            when (which) {
                // Google Calendar gets the webcal address, URL-encoded, as its cid parameter.
                0 -> a.openUrl("https://calendar.google.com/calendar/r?cid=" +
                    Uri.encode(webcal))
                // startActivity throws when no installed app handles webcal. The catch then copies
                // the https form of the link and says so.
                1 -> try {
                    a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webcal)))
                } catch (e: Exception) {
                    copyText(a, url)
                    a.toast(t("Keine Kalender-App gefunden. Der Link ist kopiert."))
                }
                else -> { copyText(a, url); a.toast(t("Link kopiert")) }
            }
        }.setNegativeButton(t("Abbrechen"), null).show()
}

/**
 * Replaces the current clipboard content with text, as plain text labelled "Kalender".
 */
private fun copyText(a: MainActivity, text: String) {
    val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Kalender", text))
}

/** Die Pride und Festivals als blätterbarer Monatskalender. */
fun MainActivity.prideMonth(co: Country?, art: String = "pride") {
    // Starts at day 1 of the current month. DAY_OF_WEEK then gives the weekday the month begins
    // on, and adding months cannot spill over from a long month into the next.
    val cal = Calendar.getInstance()
    cal.set(Calendar.DAY_OF_MONTH, 1)
    // Ansicht und Umkreis merkt sich die App. Ohne gespeicherte Ansicht
    // gilt das Land, ohne Land die ganze Welt.
    val saved = prefs.getString("prideMode", "")!!
    // Precedence: saved mode, then "land" when a country is given, else "welt". A saved "land"
    // without a country falls back to "welt".
    var mode = if (saved.isNotEmpty()) saved else if (co != null) "land" else "welt"
    if (mode == "land" && co == null) mode = "welt"
    // Radius defaults to 300 km until a ring chip saves another value.
    var radiusKm = prefs.getInt("prideRadius", 300)
    // Der angetippte Tag, leer, solange keiner gewählt ist.
    var selected = ""

    // A category filter applies only to festivals; an empty kat lets every category through.
    val kat = if (art == "fest") eventsKat() else ""
    val called = PrideUtil.upcoming(data.prides).filter {
        PrideUtil.isKind(it, art) && (kat.isEmpty() || it.cat == kat)
    }
    // Only trips that are not past and have a start date count for the "reisen" mode.
    val trips = Trips.all().filter { !it.isPast && it.start.isNotBlank() }
    // Mittelpunkt für den Umkreis: die gewählte Stadt, sonst der letzte
    // bekannte Standort. Ohne beides gibt es keine Entfernung.
    val there: DoubleArray? = placesCenter ?: run {
        // Any exception here, such as a missing location permission, leaves the center null
        // instead of failing the dialog.
        try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locProvider(lm)?.let { pv ->
                @Suppress("MissingPermission")
                val l = lm.getLastKnownLocation(pv)
                // Latitude comes first and longitude second, which is the order kmFromTown reads
                // from there[0] and there[1].
                l?.let { doubleArrayOf(it.latitude, it.longitude) }
            }
        } catch (e: Exception) { null }
    }
    // distanceBetween writes metres into r[0], so dividing by 1000 gives km. Without a center the
    // result is Double.MAX_VALUE, so the radius filter drops every entry.
    fun kmFromTown(x: Pride): Double {
        if (there == null) return Double.MAX_VALUE
        val r = FloatArray(1)
        Location.distanceBetween(
            there[0], there[1], x.lat, x.lon, r)
        return r[0] / 1000.0
    }
    // Eine Reise deckt die Daten zwischen ihrem Anfang und ihrem Ende ab —
    // fehlt das Ende, nur den Anreisetag. Termine ohne festes Datum
    // zählen nach ihrem Monat.
    fun inTrip(x: Pride): Boolean = trips.any { t ->
        val last = if (t.end.isBlank()) t.start else t.end
        // Needs the same country. Fixed dates are compared as yyyy-MM-dd strings and count when
        // the ranges overlap: an event on days 5 to 7 matches a trip on days 6 to 10. Open dates
        // count when the month of their sortKey lies between the trip's first and last month.
        x.cc == t.code && if (x.start.isNotEmpty()) {
            val xe = x.end.ifEmpty { x.start }
            x.start <= last && xe >= t.start
        } else PrideUtil.sortKey(x).take(7) in t.start.take(7)..last.take(7)
    }
    // Computed again on each call from the current mode, radius and trips, so changing a chip
    // takes effect on the next draw.
    fun list(): List<Pride> = when (mode) {
        "land" -> called.filter { it.cc == co?.code }
        // Umkreis: Entfernung vom Mittelpunkt bis zum gewählten Radius.
        "umkreis" -> called.filter { kmFromTown(it) <= radiusKm }
        // Reisen: jede Pride in einem der Reiseländer, während der Reise.
        "reisen" -> called.filter { inTrip(it) }
        else -> called
    }
    // Builds a "yyyy-MM" key. Calendar.MONTH counts from 0, hence the +1, and Locale.ROOT keeps
    // the digits ASCII for string comparison.
    val key = String.format(Locale.ROOT, "%04d-%02d", cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH) + 1)
    // Keeps fixed-date entries whose month range covers ym. An entry running from the last day of
    // one month into the next appears in both months.
    fun inMonth(ym: String): List<Pride> = list().filter { x -> x.start.isNotEmpty() &&
        x.start.take(7) <= ym && (if (x.end.isEmpty()) x.start else x.end).take(7) >= ym }
    // Steht im gezeigten Monat nichts fest, springt die Ansicht zum
    // Monat des ersten festen Termins.
    if (inMonth(key).isEmpty()) {
        // Takes the first entry with a fixed start, in list order, and opens the view on its month
        // instead of an empty one.
        val first = list().firstOrNull { it.start.isNotEmpty() }
        if (first != null) {
            // Reads the year from the first four characters and the month from characters 5–6, so
            // start must begin in yyyy-MM form.
            cal.set(Calendar.YEAR, first.start.take(4).toInt())
            cal.set(Calendar.MONTH, first.start.substring(5, 7).toInt() - 1)
        }
    }

    val root = vbox(); root.setPadding(dp(12), dp(12), dp(12), dp(4))
    // Wischen blättert einen Monat weiter oder zurück.
    lateinit var draw: () -> Unit
    // Each swipe adds d months, clears the chosen day and redraws. draw is declared lateinit above
    // because this callback refers to it before it is assigned.
    val sheet = SwipeScrollView(this) { d -> cal.add(Calendar.MONTH, d); selected = ""; draw() }
    sheet.addView(root)
    // Clears root and builds header, mode chips, weekday row, day grid and detail list from
    // scratch. It recomputes key because cal changes between draws.
    draw = {
        root.removeAllViews()
        val key = String.format(Locale.ROOT, "%04d-%02d", cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1)
        val head = hbox()
        fun nav(label: String, d: Int) = chip(label, false) {
            // The arrow chips move one month back or forward and clear the selected day.
            cal.add(Calendar.MONTH, d); selected = ""; draw() }
        head.addView(nav("  ‹  ", -1))
        head.addView(label(
            SimpleDateFormat("LLLL yyyy", I18n.locale()).format(cal.time),
            18f, p.text, true).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
        head.addView(nav("  ›  ", 1))
        root.addView(head)


        fun setMode(m: String) { mode = m; selected = ""
            // Saves the mode so the next month view opens the same way, then redraws.
            prefs.edit().putString("prideMode", m).apply(); draw() }
        val sources = hbox()
        if (co != null)
            sources.addView(chip(co.name, mode == "land") { setMode("land") },
                lp(-2, r = 8))
        sources.addView(chip(t("🌍 Weltweit"), mode == "welt") { setMode("welt") },
            lp(-2, r = 8))
        sources.addView(chip(t("🧳 Meine Reisen"), mode == "reisen") { setMode("reisen") },
            lp(-2, r = 8))
        sources.addView(chip(t("📍 Umkreis"), mode == "umkreis") { setMode("umkreis") },
            lp(-2))
        root.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(sources)
        }, lp(t = 8))

        // Der Umkreis rechnet um die gewählte Stadt oder den Standort.
        // Ohne Mittelpunkt keine Entfernung — das sagt die App, statt
        // still nichts zu zeigen.
        if (mode == "umkreis") {
            val rings = hbox()
            // Fixed radius choices; the chip matching radiusKm is marked, and a tap saves the new
            // radius and redraws.
            for (km in listOf(50, 100, 300, 1000))
                rings.addView(chip("$km km", radiusKm == km) {
                    radiusKm = km; selected = ""
                    prefs.edit().putInt("prideRadius", km).apply(); draw()
                }, lp(-2, r = 8))
            root.addView(rings, lp(t = 6))
            // Without a center every distance is MAX_VALUE, so this hint explains the empty
            // result.
            if (there == null)
                root.addView(label(t("Wähle oben eine Stadt oder erlaube den Standort, dann geht der Umkreis."),
                    13f, p.sub), lp(t = 6))
        }

        if (mode == "reisen") {
            // The header lists each trip's country and start date, or asks the user to add a trip
            // if none qualifies.
            val head = if (trips.isEmpty())
                t("Du hast keine anstehende Reise mit Datum. Leg unter „Reisen“ eine an.")
            else t("Termine in den Ländern deiner Reisen, während du dort bist: {0}",
                trips.joinToString(", ") { tr ->
                    val name = data.countries.firstOrNull { it.code == tr.code }?.name ?: tr.code
                    "$name ${HolidayUtil.label(tr.start)}" })
            root.addView(label(head, 13f, p.sub),
                lp(t = 6))
        }

        val here = inMonth(key)
        // Nur bei "Land" ist klar, von wem die Rede ist — bei Umkreis und
        // Reisen mischen sich Laender, da muessen sie an den Termin.
        val shown = list()
        val multi = mode != "land"
        val tmc = Calendar.getInstance(I18n.locale())
        val first = tmc.firstDayOfWeek
        val wdays = DateFormatSymbols(I18n.locale()).shortWeekdays
        val week = hbox()
        for (i in 0..6) {
            // Calendar weekday numbers run 1–7 starting with Sunday, and shortWeekdays is indexed
            // the same way. With Monday first (2), i=0 gives 2 and i=6 gives ((1+6)%7)+1 = 1,
            // Sunday.
            val idx = ((first - 1 + i) % 7) + 1
            week.addView(label(wdays[idx], 12f, p.sub, true).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
        }
        root.addView(week, lp(t = 10, b = 4))
        val start = (cal.get(Calendar.DAY_OF_WEEK) - first + 7) % 7
        val days = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val today = HolidayUtil.today()
        var day = 1 - start
        while (day <= days) {
            // day starts at 1 minus the number of blank cells before the 1st. A month starting on
            // Wednesday, with Monday first, gives (4−2+7)%7 = 2 blanks, so day begins at −1. Rows
            // continue until the week that holds the last day.
            val row = hbox()
            for (col in 0..6) {
                val cell = TextView(this).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(6), 0, dp(6))
                    textSize = 14f
                }
                // Cells outside 1..days stay empty but keep their weighted column, so the grid
                // stays aligned.
                if (day >= 1 && day <= days) {
                    // cd is the cell's yyyy-MM-dd string, compared as a string with selected and
                    // today.
                    val cd = String.format(Locale.ROOT, "%s-%02d", key, day)
                    val ev = here.filter { PrideUtil.occurs(it, cd) }
                    // One event adds a dot under the day; several add the count, e.g. "● 3".
                    cell.text = if (ev.isEmpty()) "$day" else "$day\n" +
                        if (ev.size > 1) "● ${ev.size}" else "●"
                    cell.setTextColor(if (cd == selected) p.onAccent else p.text)
                    if (cd == today) cell.setTypeface(cell.typeface, Typeface.BOLD)
                    // Order of precedence: selected day, then days with events, then today, which
                    // gets an outline only.
                    cell.background = when {
                        cd == selected -> round(p.accent, 12f)
                        ev.isNotEmpty() -> round(p.accentSoft, 12f)
                        cd == today -> round(p.card, 12f, p.divider)
                        else -> null
                    }
                    if (ev.isNotEmpty()) cell.apply {
                        isClickable = true
                        // Tapping the selected day again clears the selection and brings back the
                        // month list.
                        setOnClickListener { selected = if (selected == cd) "" else cd; draw() }
                    }
                }
                row.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { setMargins(dp(2), dp(2), dp(2), dp(2)) })
                day++
            }
            root.addView(row)
        }

        val detail = vbox()
        if (selected.isNotEmpty()) {
            // Builds a placeholder Pride that holds the selected day in two of its fields, so that
            // whenLabel formats the heading the same way as in the rows.
            detail.addView(label(
                PrideUtil.whenLabel(Pride("", "", "", 0.0, 0.0, selected, selected, 0, "", "", "")),
                14f, p.sub, true), lp(l = 16, t = 12, b = 2))
            // multi adds country names to the rows in every mode except "land".
            prideLines(detail, here.filter { PrideUtil.occurs(it, selected) }, multi)
        } else {
            // Erst die festen Termine des Monats, darunter die ohne festes
            // Datum, die meist in diesem Monat liegen.
            if (here.isEmpty())
                detail.addView(label(t("In diesem Monat steht noch kein fester Termin."),
                    14f, p.sub), lp(l = 16, t = 12))
            else prideLines(detail, here, multi)

            // Open-date entries come from the whole filtered list, because inMonth only keeps
            // fixed dates; they are matched by the month of their sortKey.
            val other = shown.filter { it.start.isEmpty() &&
                PrideUtil.sortKey(it).take(7) == key }
            if (other.isNotEmpty()) {
                detail.addView(label(t("Termin noch offen, meist in diesem Monat:"),
                    13f, p.sub, true), lp(l = 16, t = 12, b = 2))
                prideLines(detail, other, multi)
            }
        }
        root.addView(label(t("Zum Blättern nach links oder rechts wischen."),
            11f, p.sub), lp(l = 16, t = 10))
        root.addView(detail)
    }

    // The first draw fills the sheet before the dialog is shown. The neutral button opens the
    // subscription for the same country and kind.
    draw()
    AlertDialog.Builder(this).setView(sheet).setPositiveButton(t("Schließen"), null)
        .setNeutralButton(t("🔔 Abonnieren")) { _, _ -> prideSubscribe(co, art) }.show()
}

/**
 * Die Pride-Termine im Land der Reise, während du dort bist.
 */
fun MainActivity.tripPrides(c: LinearLayout, tr: Trip, co: Country) {
    // A trip without a start date gets no card. The overlap rule matches inTrip, but here for a
    // single trip and country.
    if (tr.start.isBlank()) return
    // Termine ohne festes Datum zählen, wenn ihr Monat in die Reise fällt.
    val end = tr.end.ifBlank { tr.start }
    val hits = PrideUtil.upcoming(data.prides).filter { x ->
        x.cc == co.code && if (x.start.isNotEmpty()) {
            val xe = x.end.ifEmpty { x.start }
            x.start <= end && xe >= tr.start
        } else PrideUtil.sortKey(x).take(7) in tr.start.take(7)..end.take(7)
    }
    // No card is added when nothing falls within the trip.
    if (hits.isEmpty()) return
    val card = card(20f); card.setPadding(0, dp(10), 0, dp(10))
    // If any match is a festival, the heading names festivals too.
    val head = if (hits.any { PrideUtil.isFest(it) })
        t("🎉 Pride & Festivals während der Reise")
        else t("🏳️‍🌈 Pride während der Reise")
    card.addView(label(head, 15f, p.text, true),
        lp(l = 16, r = 16, b = 4))
    // Every entry is in co, so country names are left out.
    prideLines(card, hits, false)
    card.addView(label(t("Termine von den Webseiten der Veranstalter, ohne Gewähr. Tippen öffnet die Webseite."),
        11f, p.sub), lp(l = 16, t = 6, r = 16))
    c.addView(card, lp(l = 14, r = 14, b = 10))
}
