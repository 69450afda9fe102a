/*
 * Builds the start screen for the chosen country or city as one vertical column wrapped in a
 * scroll page. The column holds a hero, an optional location suggestion, a search entry, install
 * progress, info cards, the user's own accounts, a two-column category grid and further cities.
 * Every tap changes MainActivity state such as inList, selectedCats, onlyMissing, allCitiesShown,
 * suggestion, jumpTo or tab, then calls show, so the screen is rebuilt from that state rather than
 * patched. The anchor chip row is placed early but filled only at the end, once findViewWithTag
 * can see which tagged cards were really built. jumpTo carries a pending scroll target across such
 * a rebuild.
 */
package uk.brivoto.reiseapps

import app.ui.Category
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.max

/** Start nach Land/Ort-Wahl: Hero, Suche, Kategorie-Raster, Städte. */
fun MainActivity.overviewScreen(): View {
    val c = vbox(this)
    // Every count, the grid and the account list are derived from this one entry list, so they
    // always agree.
    val counted = currentEntries()

    // Subtitle pieces: the country name only when a city or hereName is set, then the app count,
    // then a date. Blank pieces are dropped when joined with a middle dot.
    val parts = arrayListOf<String>()
    val cty = country
    if (cty != null && (city != null || hereName != null)) parts.add(cty.name)
    parts.add(t("{0} Apps", counted.size))
    // A non-blank check date wins; otherwise the data version date is shown.
    val checked = cty?.checked.orEmpty()
    parts.add(if (checked.isNotBlank()) t("gepr\u00fcft am {0}", formatDate(checked))
              else t("Daten vom {0}", formatDate(data.version)))
    if (auto) parts.add(t("\ud83d\udccd erkannt"))

    // Zur\u00fcck-Button im Hero
    val isRealPlace = cty != null && cty.code != "ALL" && cty.code != "WW"
    // With a city selected, back calls setPlace with a null city, returning to the country.
    // Otherwise it clears placeOpen and rebuilds.
    val hBack: Pair<String, () -> Unit> = if (city != null && cty != null) {
        ("\u2039  " + cty.name) to { setPlace(cty, null, isAuto = false) }   // \u2192 Ortsliste
    } else {
        ("\u2039  " + t("L\u00e4nder")) to { placeOpen = false; show(this) }        // \u2192 L\u00e4nderliste
    }
    // Im Hero integrierte Aktionen (nur f\u00fcr echte Orte, nicht ALL/WW)
    val actions = if (!isRealPlace) emptyList() else listOf(
        (if (isFav(cty!!, city)) t("\u2605 Gemerkt") else t("\u2606 Merken")) to { toggleFav(cty, city) },
        t("\u2197 Teilen") to { sharePlace(cty, city) },
        t("\ud83d\uddbc Als Bild teilen") to { sharePlaceImage(cty, city) })
    val hero = gradientHero(this, hBack,
        icon = cty?.flag,
        title = placeTitle(),
        subtitle = parts.filter { it.isNotBlank() }.joinToString(" \u00b7 "),
        cardAction = if (!isRealPlace) null else (t("\ud83e\uddf3 Reise planen") to { newTripDialog(cty!!, city) }),
        actions = actions, large = true)
    c.addView(hero)

    // The place was detected by name but the country has no matching city, so the apps shown are
    // country-wide.
    if (cty != null && city == null && hereName != null) {
        c.addView(label(this, t("F\u00fcr {0} gibt es keine eigene Stadt-Liste. " +
            "Du siehst die Apps f\u00fcr ganz {1}.", hereName!!, cty.name), 13f, p.sub),
            lp(this, left = 22, right = 22, bottom = 8))
    }

    suggestionBanner(c)

    // The box does not filter here. Using it switches to list mode with no categories and an empty
    // query, and sets focusSearch for the next build.
    c.addView(searchBox(this, t("App oder Kategorie suchen"), "", autoFocus = false, null) {
        inList = true; selectedCats.clear(); query = ""; focusSearch = true; show(this)
    })

    // Zeile f\u00fcr Anker-Chips: Frag Loci + Bereichs-Sprungleiste (Inhalt kommt am Ende)
    val anchorBar = hbox(this).apply { setPadding(dp(this@overviewScreen, 14), 0, dp(this@overviewScreen, 14), 0) }
    // Kept GONE until the end, where it is shown only if it received chips.
    val anchorScroll = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false; addView(anchorBar); visibility = View.GONE }
    c.addView(anchorScroll, lp(this, bottom = 10))

    // With no entries the screen stops after the cities. Progress, cards, grid and anchor chips
    // are skipped, and jumpTo is left unconsumed.
    if (counted.isEmpty()) {
        c.addView(label(this, t("F\u00fcr diesen Ort sind noch keine Apps hinterlegt."), 14f, p.sub)
            .apply { setPadding(dp(this@overviewScreen, 24), dp(this@overviewScreen, 24),
                dp(this@overviewScreen, 24), 0) })
        citiesSection(c)
        return scrollPage(this, c)
    }

    // ausgeblendete Kategorien \u2013 Chip f\u00fchrt zum Mehr-Tab
    val hidden = hiddenCats().size
    if (hidden > 0) {
        val hrow = hbox(this).apply { setPadding(dp(this@overviewScreen, 18), 0,
            dp(this@overviewScreen, 18), dp(this@overviewScreen, 8)) }
        val hmsg = t(if (hidden == 1) "\ud83d\udc41 {0} Kategorie ausgeblendet \u00b7 \u00e4ndern"
                     else "\ud83d\udc41 {0} Kategorien ausgeblendet \u00b7 \u00e4ndern", hidden)
        hrow.addView(chip(hmsg, false) {
            tab = MainActivity.Tab.MORE; show(this) }, lp(this, WRAP_CONTENT))
        c.addView(hrow)
    }

    // Installation is checked by package name for each entry.
    val installed = counted.count { isInstalled(it.first.pkg) }
    // Fortschritt
    c.addView(vbox(this).apply {
        background = round(this@overviewScreen, p.okSoft, 16f)
        setPadding(dp(this@overviewScreen, 14), dp(this@overviewScreen, 10),
            dp(this@overviewScreen, 14), dp(this@overviewScreen, 12))
        // Example: 12 entries with 5 installed reads "5 von 12 Apps installiert · 7 im" plus the
        // storeShort text.
        addView(label(this@overviewScreen,
            t("\u2713 {0} von {1} Apps installiert \u00b7 {2} im {3}",
                installed, counted.size, counted.size - installed, storeShort()),
            13f, p.ok, bold = true), lp(this@overviewScreen, bottom = 8))
        addView(progressLine(this@overviewScreen, installed, counted.size))
        // The missing-only toggle appears only once something is installed. It flips onlyMissing,
        // which narrows the grid below to uninstalled apps.
        if (installed > 0) {
            val filterOn = onlyMissing
            addView(label(this@overviewScreen,
                if (filterOn) t("\u2713 Nur fehlende Apps") else t("Nur fehlende Apps zeigen"),
                12f, if (filterOn) p.onAccent else p.ok, bold = true).apply {
                background = if (filterOn) round(this@overviewScreen, p.ok, 14f)
                             else round(this@overviewScreen, 0, 14f, p.ok)
                setPadding(dp(this@overviewScreen, 10), dp(this@overviewScreen, 4),
                    dp(this@overviewScreen, 10), dp(this@overviewScreen, 4))
                setOnClickListener { onlyMissing = !filterOn; show(this@overviewScreen) }
            }, lp(this@overviewScreen, WRAP_CONTENT, top = 8))
        }
    }, lp(this, left = 14, top = 2, right = 14, bottom = 10))

    // \u2500\u2500 Info-Karten \u2500\u2500
    if (cty != null && cty.code != "ALL") {
        countryInfoCard(c, cty)
    }

    if (cty != null && cty.code != "ALL") {
        wetterCard(c, cty, city)
    }

    if (cty != null && cty.code != "ALL") {
        kundeCard(c, cty, city)
    }

    // eigene Konten hier (ganze Zeile klickbar)
    val mine = counted.mapNotNull { e -> UserData.get(e.first)
        ?.takeIf { it.registered || it.account.isNotBlank() }?.let { e to it } }
    if (mine.isNotEmpty()) {
        c.addView(vbox(this).apply {
            background = round(this@overviewScreen, p.card, 20f)
            setPadding(0, dp(this@overviewScreen, 6), 0, dp(this@overviewScreen, 6))
            addView(label(this@overviewScreen, t("\ud83d\udc64 DEINE KONTEN HIER"), 12f, p.sub, bold = true),
                lp(this@overviewScreen, left = 16, top = 4, right = 16, bottom = 2))
            mine.forEach { (entry, reg) ->
              addView(hbox(this@overviewScreen).apply {
                setPadding(dp(this@overviewScreen, 16), dp(this@overviewScreen, 7),
                    dp(this@overviewScreen, 16), dp(this@overviewScreen, 7))
                isClickable = true
                setOnClickListener { openDetail(entry.first, entry.second) }
                // Name and account share the row width 1 : 1.3, and a long account is cut with an
                // ellipsis.
                addView(label(this@overviewScreen, entry.first.name, 14f, p.text, bold = true),
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(label(this@overviewScreen,
                    reg.account.ifBlank { t("\u2713 registriert") }, 13f, p.accent, bold = true).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.3f))
              })
            }
        }, lp(this, left = 14, right = 14, bottom = 10))
    } else hintBanner(c)

    // Freitext-Notiz, falls der Ort eine hat
    cty?.note.orEmpty().takeIf { it.isNotBlank() }?.let {
        c.addView(label(this, "\ud83d\udca1 $it", 13f, p.text).apply {
            background = round(this@overviewScreen, p.warnSoft, 16f)
            setPadding(dp(this@overviewScreen, 14), dp(this@overviewScreen, 10),
                dp(this@overviewScreen, 14), dp(this@overviewScreen, 10))
        }, lp(this, left = 14, right = 14, bottom = 10))
    }

    // \u2500\u2500 Kategorie-Raster \u2500\u2500
    val gridBase = if (onlyMissing) counted.filter { !isInstalled(it.first.pkg) } else counted
    // Apps nach Kategorie gruppieren
    val byCat = gridBase.groupBy { catOf(it.first) }
    // Order: data categories that have apps, plus "entry" even with none, in data order. Then
    // unknown ids from the apps, shown with the id as name. The restricted id is kept out of both
    // and appended last only if apps use it. Example: keys {transport, foo, restricted} with data
    // [entry, transport, food] give entry, transport, foo, restricted.
    val cats = (data.categories.filter { it.id == "entry" || it.id in byCat.keys } +
        byCat.keys.filter { key -> key != restricted.id && data.categories.none { it.id == key } }
            .map { Category(it, it, "\ud83d\udcf1") })
        .let { if (byCat.containsKey(restricted.id)) it + restricted else it }  // eingeschr\u00e4nkte Kategorie immer hinten

    // A new row starts at each even index, so tiles come in pairs. The first row carries the
    // "karte-apps" tag used as a jump target.
    var row: LinearLayout? = null
    cats.forEachIndexed { i, cat ->
        if (i % 2 == 0) {
            row = hbox(this).apply { gravity = Gravity.TOP
                // Marke f\u00fcr Scroll-Sprung
                if (i == 0) tag = "karte-apps" }
            c.addView(row, lp(this, left = 14, right = 14, bottom = 10))
        }
        val appsInCat = byCat[cat.id].orEmpty()
        // Apps marked mine come first, then ess, then the rest; sortedBy keeps data order within
        // each group. Example: five apps give "A, B, C, +2".
        val preview = if (appsInCat.isEmpty()) t("Keine App hinterlegt")
        else appsInCat.sortedBy { if (it.first.mine) 0 else if (it.first.ess) 1 else 2 }
            .take(3).joinToString(", ") { it.first.name }
            .let { if (appsInCat.size > 3) "$it, +${appsInCat.size - 3}" else it }

        row!!.addView(vbox(this).apply {
            background = round(this@overviewScreen,
                if (cat.id == "entry" || cat.id == restricted.id) p.warnSoft else p.card, 20f)
            setPadding(dp(this@overviewScreen, 14), dp(this@overviewScreen, 14),
                dp(this@overviewScreen, 14), dp(this@overviewScreen, 14))
            minimumHeight = dp(this@overviewScreen, 104)
            isClickable = true; setOnClickListener {
                // Opens the list filtered to just this category.
                inList = true; selectedCats.clear(); selectedCats.add(cat.id); query = ""; show(this@overviewScreen) }
            addView(label(this@overviewScreen, cat.icon, 24f, p.text))
            addView(label(this@overviewScreen, cat.name, 14f, p.text, bold = true),
                lp(this@overviewScreen, top = 6))
            addView(label(this@overviewScreen, preview, 12f, p.sub).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            }, lp(this@overviewScreen, top = 2))
        }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
            val gap = dp(this@overviewScreen, 5)
            // Each tile takes 5 on its inner side, leaving a gap of 10 between the two tiles of a
            // pair.
            if (i % 2 == 0) rightMargin = gap else leftMargin = gap
        })
        // An odd count leaves the last tile alone in its row. An empty weighted filler keeps it at
        // half width; for example, 5 categories put index 4 alone.
        if (i == cats.lastIndex && i % 2 == 0)
            row!!.addView(android.view.View(this), LinearLayout.LayoutParams(0, 1, 1f)
                .apply { leftMargin = dp(this@overviewScreen, 5) })
    }
    // The places entry is hidden whenever the "lgbtq" category is hidden.
    if ("lgbtq" !in hiddenCats())
        c.addView(placesEntry(), lp(this, left = 14, right = 14, bottom = 10))
    eventsEntry(c)
    citiesSection(c)                     // weitere St\u00e4dte

    // scrollPage returns a View; the cast gives access to smoothScrollTo and post.
    val scrollRef = scrollPage(this, c) as ScrollView
    // Luft unter dem Inhalt
    if (isRealPlace) c.setPadding(0, 0, 0, dp(this, 96))

    // Anker-Chips nachtragen: nur Bereiche, die es an diesem Platz wirklich gibt.
    val sections = listOf(
        Triple("karte-info",   t("\u2139\ufe0f  Gut zu wissen"),     "infoOpen"),
        Triple("karte-wetter", t("\ud83c\udf24\ufe0f  Wetter"),      "wetterOpen"),
        Triple("karte-kunde",  t("\ud83e\udded  Dos & Don'ts"),        "kundeOpen"),
        Triple("karte-apps",   "\ud83d\udcf1 " + t("Apps"),             ""))
        .filter { c.findViewWithTag<View>(it.first) != null }
    if (isRealPlace) anchorBar.addView(
        chip("\ud83d\udcac " + t("Frag Loci"), on = true) { openLoci(cty!!, city) },
        lp(this, WRAP_CONTENT, right = 8))
    // Jump chips need at least two sections; a single one offers nothing to jump between.
    if (sections.size > 1) {
        sections.forEach { (tagId, title, prefKey) ->
            anchorBar.addView(chip(title.replace("  ", " "), on = false) {
                // Karte zugeklappt?  Erst aufklappen, dann an die passende Stelle scrollen.
                if (prefKey.isNotEmpty() && !prefs.getBoolean(prefKey, true)) {
                    // A missing key counts as open, so only an explicit false marks a collapsed
                    // card. The card is opened and the screen rebuilt, and the new build scrolls
                    // by consuming jumpTo.
                    prefs.edit().putBoolean(prefKey, true).apply()
                    jumpTo = tagId; show(this)
                } else scrollToTag(c, scrollRef, this, tagId)
            }, lp(this, WRAP_CONTENT, right = 8))
        }
    }
    if (isRealPlace || sections.size > 1) anchorScroll.visibility = View.VISIBLE
    // Cleared before posting so later rebuilds do not jump again. post waits for layout, so the
    // target's top is measured.
    jumpTo?.let { tagId -> jumpTo = null
        scrollRef.post { scrollToTag(c, scrollRef, this, tagId) } }
    return scrollRef
}

/** Scrollt zur Karte mit dem Tag, mit etwas Luft nach oben. */
private fun scrollToTag(root: LinearLayout, sv: ScrollView, a: MainActivity, tagId: String) {
    // A missing tag makes this a no-op. The target is scrolled to 8 above its top, clamped at 0.
    val view = root.findViewWithTag<View>(tagId) ?: return
    sv.smoothScrollTo(0, max(0, view.top - dp(a, 8)))
}

/** Standort-Banner: schl\u00e4gt den erkannten Ort vor. */
fun MainActivity.suggestionBanner(c: LinearLayout) {
    val s = suggestion ?: return
    // Name preference: the suggested city, then the third value, then the country name.
    val place = s.second?.name ?: s.third ?: s.first.name
    c.addView(vbox(this).apply {
        background = round(this@suggestionBanner, p.accentSoft, 16f)
        setPadding(dp(this@suggestionBanner, 14), dp(this@suggestionBanner, 10),
            dp(this@suggestionBanner, 14), dp(this@suggestionBanner, 10))
        // ungef\u00e4hrer Treffer (keine Stadt) \u2192 Land dazusagen
        val extra = if (s.second == null && s.third != null) " (${s.first.flag} ${s.first.name})" else ""
        addView(label(this@suggestionBanner, t("\ud83d\udccd Du bist gerade in {0}.", place + extra), 13f, p.text))
        addView(hbox(this@suggestionBanner).apply { setPadding(0, dp(this@suggestionBanner, 8), 0, 0)
            addView(chip(t("Dorthin wechseln"), true) {
                // Switches with isAuto true and passes the third value as here.
                setPlace(s.first, s.second, isAuto = true, here = s.third)
            }, lp(this@suggestionBanner, WRAP_CONTENT, right = 8))
            addView(chip(t("Hier bleiben"), false) {
                // Dismissing clears suggestion, so the banner is gone after the rebuild.
                suggestion = null; show(this@suggestionBanner) }, lp(this@suggestionBanner, WRAP_CONTENT))
        })
    }, lp(this, left = 14, right = 14, bottom = 10))
}

/** Weitere St\u00e4dte des Landes; ab mehr als 7 zun\u00e4chst gek\u00fcrzt. */
fun MainActivity.citiesSection(c: LinearLayout) {
    val cty = country ?: return
    // Other cities are matched by name against the current one. Without a country nothing is
    // shown.
    val others = cty.cities.filter { it.name != city?.name }
    if (others.isEmpty()) return

    // More than 7 cities are cut to 6 until expanded. Example: 9 cities show 6 with "Alle 9",
    // while exactly 7 show all without a button.
    val shown = if (allCitiesShown || others.size <= 7) others else others.take(6)
    c.addView(label(this,
        (if (city == null) t("\ud83c\udfd9\ufe0f ST\u00c4DTE") else t("\ud83c\udfd9\ufe0f WEITERE ST\u00c4DTE")) +
            " (${others.size})",
        13f, p.sub, bold = true), lp(this, left = 24, top = 12, right = 24, bottom = 6))

    var row: LinearLayout? = null
    shown.forEachIndexed { i, ci ->
        if (i % 2 == 0) {
            row = hbox(this).apply { gravity = Gravity.TOP }
            c.addView(row, lp(this, left = 14, right = 14, bottom = 10))
        }
        row!!.addView(vbox(this).apply {
            background = round(this@citiesSection, p.card, 20f)
            setPadding(dp(this@citiesSection, 14), dp(this@citiesSection, 12),
                dp(this@citiesSection, 14), dp(this@citiesSection, 12))
            isClickable = true; setOnClickListener { setPlace(cty, ci, isAuto = false) }
            addView(label(this@citiesSection, ci.name, 15f, p.text, bold = true))
            // Counts this city's apps whose record is registered or has an account name.
            val withAccount = ci.apps.count {
                UserData.get(it)?.let { r -> r.registered || r.account.isNotBlank() } == true }
            addView(label(this@citiesSection, t("+{0} Apps", ci.apps.size) +
                if (withAccount > 0) " \u00b7 \ud83d\udc64 $withAccount" else "", 12f, p.sub),
                lp(this@citiesSection, top = 2))
        }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
            val gap = dp(this@citiesSection, 5)
            if (i % 2 == 0) rightMargin = gap else leftMargin = gap })
        // Same odd-count filler as in the category grid.
        if (i == shown.lastIndex && i % 2 == 0)
            row!!.addView(android.view.View(this), LinearLayout.LayoutParams(0, 1, 1f)
                .apply { leftMargin = dp(this@citiesSection, 5) })
    }
    // The toggle appears while the list is cut, or when expanded with more than 7, so it can
    // collapse again.
    if (shown.size < others.size || (allCitiesShown && others.size > 7))
        c.addView(hbox(this).apply { setPadding(dp(this@citiesSection, 18), 0,
            dp(this@citiesSection, 18), 0) }.also { row ->
            row.addView(chip(if (allCitiesShown) t("Weniger St\u00e4dte zeigen \u25b4") else t("Alle {0} St\u00e4dte zeigen \u25be", others.size),
                false) { allCitiesShown = !allCitiesShown; show(this) }, lp(this, WRAP_CONTENT)) })
}
