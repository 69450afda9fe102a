/*
 * Builds the home screen: a header, optional banners and a trips strip, then a search box above a
 * list that fillHome rebuilds from scratch on every change. The list shows the "WW" entry and an
 * all-places row, then countries grouped by continent. A non-empty query switches it to
 * fillSearch. Open continents, expanded countries, the hidden-box toggle and three preference sets
 * of hidden places are kept as MainActivity state. Each control changes that state, then calls
 * fillHome(holder) to redraw only the list, or show() to redraw the whole screen.
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/**
 * These keys name the preference sets that hiddenSet reads and setHidden writes. hiddenBox reads a
 * city entry as a country code, then the text after the first "|".
 */
const val HID_COUNTRY = "hiddenCountries"
const val HID_CONT = "hiddenConts"
const val HID_CITY = "hiddenCities"

fun MainActivity.homeScreen(): View {
    val w = vbox()
    // The "WW" entry is left out of the header counts because fillHome lists it as its own row.
    val countries = data.countries.filter { it.code != "WW" }
    val cities = countries.sumOf { it.cities.size }
    w.addView(gradientHero(null, "📍", "LocalAppFinder",
        t("{0} Länder · {1} Städte · {2} Apps", countries.size, cities, index.size),
        t("📍 Standort") to { requestLocation() }, null, true))
    // Each of these helpers that is shown below returns without adding anything when it has
    // nothing to show, so the page keeps this order with gaps closed.
    locatedBanner(w)
    arrivalOffer(w)
    tripsStrip(w)
    eventsEntry(w)
    favSection(w)

    val list = vbox()
    // Typing stores the text and rebuilds only the list holder, so the box and the sections above
    // it are not recreated.
    w.addView(searchBox(t("Land oder Stadt suchen"), countryFilter, false, {
        countryFilter = it
        fillHome(list)
    }, null))
    w.addView(list)
    // The first fill already applies any countryFilter kept from before.
    fillHome(list)
    return scrollPage(w)
}

// Banner: wo bist du gerade, mit "Öffnen"
private fun MainActivity.locatedBanner(w: LinearLayout) {
    val loc = located ?: return
    // The label prefers the city name, then the third value, then the country name; with no city
    // and a null third value it shows the country name.
    val where = loc.second?.name ?: loc.third ?: loc.first.name
    val card = hbox().apply {
        background = round(p.accentSoft, 18f)
        setPadding(dp(14), dp(10), dp(10), dp(10))
        isClickable = true
        // The card and its chip both open the located place the same way, so a tap anywhere on the
        // card works.
        setOnClickListener { setPlace(loc.first, loc.second, true, loc.third) }
    }
    card.addView(label(t("📍 Du bist in {0}  {1}", where, loc.first.flag), 14f, p.text, true),
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    card.addView(chip(t("Öffnen ›"), true) {
        setPlace(loc.first, loc.second, true, loc.third)
    }, lp(LinearLayout.LayoutParams.WRAP_CONTENT))
    w.addView(card, lp(ml = 14, mr = 14, mb = 10))
}

// Einmaliges Angebot, die Hinweise beim Ankommen einzuschalten
private fun MainActivity.arrivalOffer(w: LinearLayout) {
    // The offer appears only while "arrivalOn" has never been stored and "arrivalOfferDone" is not
    // set. Both buttons set the done flag, so the card is offered once.
    if (prefs.contains("arrivalOn") || prefs.getBoolean("arrivalOfferDone", false)) return
    val card = vbox().apply {
        background = round(p.okSoft, 18f)
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }
    card.addView(label(t("🔔 Hinweis beim Ankommen"), 14f, p.text, true))
    card.addView(label(t("Kommst du in ein neues Land, zeigt dir die App, welche wichtigen Apps dort noch fehlen. Sie schaut dafür selten und stromsparend nach, über das Mobilfunknetz und den zuletzt bekannten Standort."), 13f, p.text),
        lp(mt = 4))
    val row = hbox().apply { setPadding(0, dp(10), 0, 0) }
    row.addView(chip(t("Einschalten"), true) {
        prefs.edit().putBoolean("arrivalOfferDone", true).apply()
        enableArrival(true)
    }, lp(LinearLayout.LayoutParams.WRAP_CONTENT, mr = 8))
    row.addView(chip(t("Nein danke"), false) {
        // Declining also stores arrivalOn=false, which hides the card on its own through the first
        // check.
        prefs.edit().putBoolean("arrivalOfferDone", true).putBoolean("arrivalOn", false).apply()
        // show() redraws the screen so the dismissed card disappears at once.
        show()
    }, lp(LinearLayout.LayoutParams.WRAP_CONTENT))
    card.addView(row)
    w.addView(card, lp(ml = 14, mr = 14, mb = 10))
}

// Leiste mit anstehenden Reisen und dem Stand der Checkliste
private fun MainActivity.tripsStrip(w: LinearLayout) {
    // Only trips that are not past count; with none, the whole section including its heading is
    // skipped.
    val upcoming = Trips.all().filter { !it.isPast }
    if (upcoming.isEmpty()) return
    w.addView(section(t("🧳 Geplante Reisen")))
    val row = hbox().apply { gravity = Gravity.TOP; setPadding(dp(14), 0, dp(14), dp(4)) }
    // Installed apps and hidden categories are looked up once and reused for every trip card.
    val installed = Catalog.installed(this)
    val hidden = hiddenCats()
    upcoming.forEach { trip ->
        val country = data.countries.firstOrNull { it.code == trip.code } ?: return@forEach
        // Counts checklist entries not yet done. For example, 5 entries with 3 done gives "2 noch
        // offen", and 0 open switches to the ready text in the ok colour.
        val open = Catalog.tripEntries(data, trip, hidden)
            .count { !Catalog.isDone(trip, it.first, installed) }
        val card = vbox().apply {
            background = round(p.card, 20f, p.divider)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            minimumWidth = dp(150)
            isClickable = true
            // Tapping a card selects the trips tab and this trip before redrawing.
            setOnClickListener { tab = MainActivity.Tab.TRIPS; tripId = trip.id; show() }
        }
        card.addView(label("${country.flag}  ${trip.city ?: country.name}", 15f, p.text, true))
        card.addView(label(Trips.whenText(trip), 12f, p.sub), lp(mt = 2))
        val status = if (open == 0) t("✓ alles bereit") else t("{0} noch offen", open)
        card.addView(label(status, 12f, if (open == 0) p.ok else p.tagText, true), lp(mt = 6))
        row.addView(card, lp(LinearLayout.LayoutParams.WRAP_CONTENT, mr = 10, mb = 4))
    }
    val scroll = HorizontalScrollView(this).apply {
        // With clipToPadding off, cards stay visible while scrolling through the row's side
        // padding.
        isHorizontalScrollBarEnabled = false; clipToPadding = false; addView(row)
    }
    w.addView(scroll, lp(mb = 6))
}

// Ein Eintrag in einer einklappbaren Liste
fun MainActivity.listItem(
    left: String, text: String, right: String?,
    bold: Boolean, selected: Boolean, indent: Boolean,
    click: () -> Unit,
): LinearLayout {
    val row = hbox().apply {
        // Indented rows are city rows under a country: wider left inset and less vertical padding.
        setPadding(dp(if (indent) 58 else 18), dp(if (indent) 9 else 12), dp(18), dp(if (indent) 9 else 12))
        if (selected) background = round(p.accentSoft, 14f)
        isClickable = true
        setOnClickListener { click() }
    }
    // An empty left string adds no icon view, so the text starts at the padding.
    if (left.isNotEmpty()) row.addView(label(left, 22f, p.text), lp(LinearLayout.LayoutParams.WRAP_CONTENT, mr = 12))
    // The text takes all remaining width (weight 1). A selected row is always bold, and is
    // accent-coloured only when indented.
    row.addView(label(text, if (indent) 14f else 15f,
        if (selected && indent) p.accent else p.text, bold || selected),
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    if (right != null) row.addView(label(right, 13f, p.sub))
    return row
}

// Alle Apps eines Landes samt seiner Städte, für den Zähler
private fun countryTotal(co: Country): Int = co.apps.size + co.cities.sumOf { it.apps.size }

// Solange nichts gespeichert ist, steht der Kontinent des Standorts oder des gewählten Landes offen.
private fun MainActivity.ensureDefaultOpen() {
    // The default applies only until "openConts" is first saved; after that even an empty saved
    // set adds nothing. The located country wins over the selected one, and a blank continent is
    // ignored.
    if (prefs.contains("openConts")) return
    ((located?.first ?: country)?.cont?.takeIf { it.isNotBlank() })?.let { openConts.add(it) }
}

private fun MainActivity.saveOpenConts() {
    // Writing the key here also ends the default-open behaviour of ensureDefaultOpen.
    prefs.edit().putStringSet("openConts", openConts.toHashSet()).apply()
}

// Die Startseite als geordnete Liste: weltweit nützlich, dann alles nach Kontinent.
// Jeder Kontinent klappt einzeln auf und zu.
fun MainActivity.fillHome(holder: LinearLayout) {
    // Every toggle in the list calls back into this, so the whole list is rebuilt from current
    // state each time.
    holder.removeAllViews()
    ensureDefaultOpen()
    // A query of only spaces counts as empty and shows the normal list.
    val q = countryFilter.trim().lowercase()
    val hidCont = hiddenSet(HID_CONT)
    val hidCountry = hiddenSet(HID_COUNTRY)
    val hidCity = hiddenSet(HID_CITY)

    // Search ignores continent grouping and open state; the hidden sets are passed only so hidden
    // hits can be marked.
    if (q.isNotEmpty()) { fillSearch(holder, q, hidCountry, hidCity, hidCont); return }

    // Weltweit nützlich, dann alle Apps von allen Ländern
    val top = card()
    // The worldwide row and its divider appear only if a "WW" entry exists.
    data.countries.find { it.code == "WW" }?.let { ww ->
        top.addView(listItem(ww.flag.ifBlank { "🌐" }, t("Weltweit nützlich"), ww.apps.size.toString(), true, false, false) {
            setPlace(ww, null, false)
        })
        top.addView(divider(56))
    }
    top.addView(listItem("🗂️", t("Alle Länder und Städte"), allCountry.apps.size.toString(), false, false, false) {
        setPlace(allCountry, null, false)
    })
    holder.addView(top, lp(ml = 14, mr = 14, mb = 6))

    val grouped = data.countries.filter { it.code != "WW" }.groupBy { it.cont }
    // Known continents come first in Continents.ORDER; any others follow in the order groupBy
    // first met them. Continents in ORDER with no countries are skipped below.
    val regions = Continents.ORDER + grouped.keys.filter { it !in Continents.ORDER }
    regions.forEach { c ->
        val countries = grouped[c] ?: return@forEach
        // A hidden continent loses its header too; it returns only through the hidden box.
        if (c in hidCont) return@forEach
        // The header count uses this filtered list, so hidden countries are not counted.
        val shown = countries.filter { it.code !in hidCountry }
            .sortedBy { it.name }
        // isOpen is fixed when the header is built; the click listener toggles from it, which
        // holds because each click rebuilds the list.
        val isOpen = c in openConts

        // Der Kopf selbst klappt auf und zu. Das 👁 fragt nach und blendet den ganzen Kontinent aus.
        val head = hbox().apply {
            setPadding(dp(18), dp(12), dp(8), dp(8))
            isClickable = true
            setOnClickListener {
                if (isOpen) openConts.remove(c) else openConts.add(c)
                saveOpenConts()
                fillHome(holder)
            }
            setOnLongClickListener { hideContinentDialog(c); true }
        }
        val icon = Continents.ICONS[c] ?: "🗺️"
        head.addView(label(icon, 20f, p.text), lp(LinearLayout.LayoutParams.WRAP_CONTENT, mr = 10))
        head.addView(label(Continents.name(c), 17f, p.text, true), lp(LinearLayout.LayoutParams.WRAP_CONTENT))
        head.addView(label("  ${shown.size}", 14f, p.sub),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The eye has its own click listener, so tapping it asks to hide the continent instead of
        // toggling it.
        head.addView(label("👁", 16f, p.sub).apply {
            setPadding(dp(10), dp(4), dp(10), dp(4))
            setOnClickListener { hideContinentDialog(c) }
        })
        head.addView(label(if (isOpen) "▴" else "▾", 16f, p.accent, true),
            lp(LinearLayout.LayoutParams.WRAP_CONTENT, ml = 4, mr = 8))
        holder.addView(head)

        if (!isOpen) {
            // Zugeklappt zeigt die Zeile die Flaggen der Länder; ein Tipp darauf klappt auf.
            holder.addView(label(shown.take(14).joinToString(" ") { it.flag } +
                    if (shown.size > 14) "  …" else "", 16f, p.text).apply {
                setPadding(dp(18), 0, dp(18), dp(6))
                maxLines = 1
                isClickable = true
                // Tapping the flag line only opens the continent, never closes it.
                setOnClickListener { openConts.add(c); saveOpenConts(); fillHome(holder) }
            })
            return@forEach
        }

        val card = card()
        shown.forEachIndexed { idx, co ->
            if (idx > 0) card.addView(divider(56))
            addCountryRow(card, holder, co, hidCity, markHidden = false)
        }
        // The placeholder has an empty click action so it does nothing.
        if (shown.isEmpty()) card.addView(listItem("", t("Alle Länder hier sind ausgeblendet"), null, false, false, false) {})
        holder.addView(card, lp(ml = 14, mr = 14, mb = 4))
    }

    hiddenBox(holder, hidCont, hidCountry, hidCity)

    holder.addView(label(t("Lange drücken auf ein Land oder eine Stadt: ausblenden oder Reise planen. 👁 blendet einen ganzen Kontinent aus."),
        12f, p.sub), lp(ml = 24, mt = 12, mr = 24))
}

// Eine Land-Zeile; bei der Suche mit den passenden Städten darunter
private fun MainActivity.addCountryRow(
    card: LinearLayout, holder: LinearLayout, co: Country,
    hidCity: Set<String>, markHidden: Boolean, matchingCities: List<City>? = null,
) {
    val current = country?.code == co.code
    // Hidden cities are removed here; search passes an empty set, so all of them can match there.
    val cities = co.cities.filter { cityId(co, it) !in hidCity }
    val row = listItem(co.flag, co.name + if (markHidden) "  (${t("ausgeblendet")})" else "",
        countryTotal(co).toString(), false, false, false) { setPlace(co, null, false) }
    row.setOnLongClickListener { placeMenu(co, null); true }
    // Knopf mit der Zahl der Städte, klappt sie auf und zu
    if (cities.isNotEmpty() && matchingCities == null) {
        val open = co.code in expandedCountries
        row.addView(label("${cities.size} 🏙️ ${if (open) "▴" else "▾"}", 13f, p.accent, true).apply {
            background = round(p.accentSoft, 14f)
            setPadding(dp(10), dp(5), dp(10), dp(5))
            setOnClickListener {
                // Expansion is keyed by country code and is not written to preferences here.
                if (open) expandedCountries.remove(co.code) else expandedCountries.add(co.code)
                fillHome(holder)
            }
        }, lp(LinearLayout.LayoutParams.WRAP_CONTENT, ml = 10))
    }
    // The tick marks the country only when it is selected without a city.
    if (current && city == null) row.addView(label(" ✓", 14f, p.accent, true))
    card.addView(row)
    // Search passes its matching cities, possibly an empty list. Otherwise all visible cities are
    // shown when the country is expanded, and none when it is collapsed.
    val cs = matchingCities ?: if (co.code in expandedCountries) cities else emptyList()
    cs.forEach { ci ->
        val cur = current && city?.name == ci.name
        val item = listItem("", ci.name + if (cur) " ✓" else "",
            "+${ci.apps.size}", false, cur, true) { setPlace(co, ci, false) }
        item.setOnLongClickListener { placeMenu(co, ci); true }
        card.addView(item)
    }
}

// Suchtreffer aus Land-Name oder Code, Stadt-Name oder Schlüsselwort
private fun MainActivity.fillSearch(
    holder: LinearLayout, q: String,
    hidCountry: Set<String>, hidCity: Set<String>, hidCont: Set<String>,
) {
    val card = card()
    var shown = 0
    // Search covers every country, including "WW" and hidden ones. Hits in a hidden country or
    // continent are labelled rather than dropped.
    data.countries.sortedBy { it.name }.forEach { c ->
        val matchCities = c.cities.filter { ci ->
            ci.name.lowercase().contains(q) || ci.match.any { it.lowercase().contains(q) }
        }
        // The country name matches by substring, but the code only by exact match: "de" finds code
        // DE and any name containing "de".
        val nameHit = c.name.lowercase().contains(q) || c.code.lowercase() == q
        if (!nameHit && matchCities.isEmpty()) return@forEach
        // A divider goes only between rows, never before the first.
        if (shown > 0) card.addView(divider(56))
        shown++
        val hiddenHit = c.code in hidCountry || c.cont in hidCont
        addCountryRow(card, holder, c, emptySet(), hiddenHit,
            matchingCities = if (nameHit && matchCities.isEmpty()) emptyList() else matchCities)
    }
    if (shown == 0) card.addView(listItem("", t("Kein Land und keine Stadt gefunden."), null, false, false, false) {})
    holder.addView(card, lp(ml = 14, mr = 14))
}

// Zugeklappte Liste mit dem, was verborgen ist, plus wieder einblenden
private fun MainActivity.hiddenBox(
    holder: LinearLayout,
    hidCont: Set<String>, hidCountry: Set<String>, hidCity: Set<String>,
) {
    // With nothing hidden, neither the header nor the box appears.
    val total = hidCont.size + hidCountry.size + hidCity.size
    if (total == 0) return
    val head = hbox().apply {
        setPadding(dp(18), dp(16), dp(18), dp(6)); isClickable = true
        // Open/closed state lives in hiddenBoxOpen and survives rebuilds but is not saved here.
        setOnClickListener { hiddenBoxOpen = !hiddenBoxOpen; fillHome(holder) }
    }
    head.addView(label(t("🙈 Ausgeblendet ({0})", total), 15f, p.sub, true),
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    head.addView(label(if (hiddenBoxOpen) "▴" else "▾", 16f, p.accent, true))
    holder.addView(head)
    if (!hiddenBoxOpen) return

    val box = card()
    fun reLine(text: String, action: () -> Unit) {
        val l = hbox().apply { setPadding(dp(16), dp(8), dp(12), dp(8)) }
        l.addView(label(text, 14f, p.text), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The chip runs the unhide action, then rebuilds the list so the item reappears in place.
        l.addView(chip(t("Einblenden"), false) { action(); fillHome(holder) }, lp(LinearLayout.LayoutParams.WRAP_CONTENT))
        box.addView(l)
    }
    hidCont.sorted().forEach { id ->
        val icon = Continents.ICONS[id] ?: "🗺️"
        reLine("$icon ${Continents.name(id)} (${t("Kontinent")})") { setHidden(HID_CONT, id, false) } }
    hidCountry.sorted().forEach { code ->
        val c = data.countries.find { it.code == code }
        // An unknown code is shown by itself without a flag.
        reLine("${c?.flag ?: ""} ${c?.name ?: code}") { setHidden(HID_COUNTRY, code, false) } }
    hidCity.sorted().forEach { id ->
        val parts = id.split("|", limit = 2)
        val c = data.countries.find { it.code == parts[0] }
        reLine("${c?.flag ?: ""} ${parts.getOrElse(1) { id }}") { setHidden(HID_CITY, id, false) } }
    holder.addView(box, lp(ml = 14, mr = 14))
}

private fun MainActivity.hideContinentDialog(cont: String) {
    AlertDialog.Builder(this)
        .setTitle(t("{0} ausblenden?", Continents.name(cont)))
        .setMessage(t("Der Kontinent verschwindet aus der Liste. Unten unter „Ausgeblendet“ holst du ihn zurück. In der Suche bleibt er auffindbar."))
        .setPositiveButton(t("Ausblenden")) { _, _ -> setHidden(HID_CONT, cont, true); show() }
        .setNegativeButton(t("Abbrechen"), null).show()
}

// Langes Drücken auf Land / Stadt: Menü mit Ausblenden
fun MainActivity.placeMenu(co: Country, ci: City?) {
    val title = ci?.name ?: co.name
    // Countries and cities use separate preference sets and id forms, chosen by whether a city was
    // passed.
    val pref = if (ci == null) HID_COUNTRY else HID_CITY
    val id = if (ci == null) co.code else cityId(co, ci)
    // Hidden state is read once when the menu is built; the last item flips it to the opposite.
    val hidden = id in hiddenSet(pref)
    val fav = isFav(co, ci)
    val items = arrayOf(t("Öffnen"), t("🧳 Reise planen"),
        if (fav) t("★ Aus Favoriten entfernen") else t("☆ Zu Favoriten"),
        t("↗ Teilen"),
        if (hidden) t("👁 Wieder einblenden") else t("🙈 Ausblenden"))
    AlertDialog.Builder(this)
        .setTitle("${co.flag} $title")
        .setItems(items) { _, which ->
            when (which) {
                0 -> setPlace(co, ci, false)
                1 -> newTripDialog(co, ci)
                2 -> toggleFav(co, ci)
                3 -> sharePlace(co, ci)
                4 -> { setHidden(pref, id, !hidden); show() }
            }
        }.show()
}
