/*
 * Builds the app-list screen for the current place: a header chip, a search box, a horizontal bar
 * of filter chips and a holder that fillList fills with grouped app cards. The filter state lives
 * on MainActivity: selectedCats, query, openCats, and onlyMissing, which is persisted in prefs.
 * Chip clicks change that state and call show() to rebuild the whole screen, while search input
 * and collapse toggles only refill the holder. fillList filters entries by category and query,
 * then groups them in allCats() order. It renders each group as a collapsible header or an
 * uppercase banner, followed by a card of appRow views, each using appIcon for its icon.
 */
package uk.brivoto.reiseapps

import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

fun MainActivity.listScreen(): View {
    val page = vbox()
    // The title is "Alle Apps" when no category is selected and that category's name when exactly
    // one is selected, falling back to "Apps" if the id is not in allCats(). With two or more
    // selected it is "Auswahl".
    page.addView(hero(
        locChip("‹  ${placeTitle()}") {
            // Leaving the list resets the list-only state (mode, query, category selection) before
            // the redraw, so re-entering starts unfiltered.
            inList = false; query = ""; selectedCats.clear(); show()
        },
        selectedCats.let { if (it.isEmpty()) t("Alle Apps") else if (it.size == 1) allCats().firstOrNull { c -> c.id == it.first() }?.name ?: t(
            "Apps"
        ) else t("Auswahl") },
        null, 28f))

    val allEntries = currentEntries()
    // shownEntries feeds the chip bar, the search callback and the initial fill, so with
    // onlyMissing on, installed apps stay hidden while typing too.
    val shownEntries = if (onlyMissing) allEntries.filterNot { isInstalled(it.first.pkg) } else allEntries

    val holder = vbox()
    // The search callback captures this build's holder and shownEntries and refills only the
    // holder, so the search box itself is not rebuilt on each keystroke.
    page.addView(searchBox(
        t("In {0} suchen", placeTitle()),
        query,
        focusSearch,
        { query = it; fillList(holder, shownEntries, t("Keine Treffer."), true) },
        null
    ))
    // focusSearch is consumed here, so later rebuilds by show() do not request focus again.
    focusSearch = false

    // Filter-Leiste: nur Kategorien mit >=1 Eintrag, "Nur fehlende" voranstellen
    val usedCats = allCats().filter { c ->
        shownEntries.any { catOf(it.first) == c.id }
    }
    val bar = hbox()
    bar.setPadding(dp(18), 0, dp(18), dp(6))
    // "Alle" is highlighted exactly when selectedCats is empty; tapping it clears the selection.
    bar.addView(chip(t("Alle"), selectedCats.isEmpty()) {
        selectedCats.clear(); show()
    }, lp(w = -2, r = 8))
    bar.addView(
        chip(t("Nur fehlende"), onlyMissing) {
            onlyMissing = !onlyMissing; show()
        }, lp(w = -2, r = 8)
    )
    for (c in usedCats) {
        val on = selectedCats.contains(c.id)
        bar.addView(chip("${c.icon} ${c.name}", on) {
            // on is captured at build time, which stays correct because every click rebuilds the
            // screen via show(). Toggling membership lets several categories be selected at once.
            if (on) selectedCats.remove(c.id) else selectedCats.add(c.id)
            show()
        }, lp(w = -2, r = 8))
    }
    // The chip bar can be wider than the screen, so it scrolls sideways, with the scrollbar
    // hidden.
    val scroll = HorizontalScrollView(this)
    scroll.isHorizontalScrollBarEnabled = false
    scroll.addView(bar)
    page.addView(scroll)

    hintBanner(page)
    page.addView(holder)

    // The special text appears only when entries existed but the missing-only filter removed them
    // all. For example, 5 entries that are all installed, with onlyMissing on, gives "Alle Apps
    // sind schon installiert."
    fillList(holder, shownEntries, when {
        onlyMissing && allEntries.isNotEmpty() && shownEntries.isEmpty() ->
            t("Alle Apps sind schon installiert.")
        else -> t("Keine Treffer.")
    }, collapsible = true)
    return scrollPage(page)
}

// ── Filter-Chip ("Alle" = nichts gewählt) ────────────────────────────────────
fun MainActivity.chip(text: String, on: Boolean, click: () -> Unit): TextView {
    return label(
        text, 13f, if (on) p.onAccent else p.text, on
    ).apply {
        background = if (on) round(p.accent, 18f) else round(
            p.card, 18f, p.divider
        )
        setPadding(dp(12), dp(7), dp(12), dp(7))
        setOnClickListener { click() }
    }
}

/**
 * Stored under the prefs key "onlyMissing" with default false, so the filter survives restarts;
 * apply() writes asynchronously.
 */
var MainActivity.onlyMissing: Boolean
    get() = prefs.getBoolean("onlyMissing", false)
    set(v) = prefs.edit().putBoolean("onlyMissing", v).apply()


/**
 * Always clears holder and rebuilds from scratch. Collapse toggles call it again with the same
 * arguments, so only the list redraws, not the whole screen.
 */
fun MainActivity.fillList(holder: LinearLayout, entries: List<Pair<AppEntry, Boolean>>, emptyText: String, collapsible: Boolean = false) {
    holder.removeAllViews()
    val q = query.trim().lowercase()
    val catName = allCats().associate { it.id to it.name.lowercase() }
    // An entry passes when its category is selected, or none is, and when the trimmed, lowercased
    // query occurs in its name, note or lowercased category name. For example, " Taxi" matches the
    // note "Taxi-App". An empty query matches everything.
    val filtered = entries.filter { (a, _) -> (selectedCats.isEmpty() || selectedCats.contains(catOf(a))) && (q.isEmpty() || a.name.lowercase().contains(q) || a.note.lowercase().contains(q) || catName[catOf(a)]?.contains(q) == true) }
    if (filtered.isEmpty()) {
        holder.addView(label(emptyText, 14f, p.sub).apply {
            setPadding(dp(24), dp(24), dp(24), 0)
        })
        return
    }
    val order = allCats().map { it.id }
    val grouped = filtered.groupBy { catOf(it.first) }
    // Groups follow allCats() order. Category ids absent from allCats() map to 999 and go last,
    // keeping their order among themselves because sortedBy is stable.
    val sortedKeys = grouped.keys.sortedBy { order.indexOf(it).let { n -> if (n < 0) 999 else n } }
    val cityName = city?.name
    // Einklappen nur ohne aktive Suche/Filter, und nur bei mehr als einer Kategorie
    val untilType = collapsible && selectedCats.isEmpty() && q.isEmpty() && sortedKeys.size > 1

    for (key in sortedKeys) {
        val apps = grouped[key] ?: continue
        val cat = allCats().firstOrNull { it.id == key }
        // localStack is true when a city is set and every entry in the group has its second flag
        // set, which is the same isCity flag passed to appRow. The heading then adds "nur <city>".
        val localStack = cityName != null && apps.all { it.second }
        val open = openCats.contains(key)
        if (untilType) {
            val head = hbox()
            head.background = round(p.card, 18f)
            head.setPadding(dp(14), dp(12), dp(14), dp(12))
            head.isClickable = true
            // open is captured when the header is built, so a tap flips this category's membership
            // in openCats and rerenders the list from that state.
            head.setOnClickListener { if (open) openCats.remove(key) else openCats.add(key); fillList(holder, entries, emptyText, collapsible) }
            head.addView(label(cat?.icon ?: "📱", 22f, p.text), lp(w = -2, r = 12))
            val titleCol = vbox()
            titleCol.addView(label((cat?.name ?: key) + (if (localStack) " · " + t("nur {0}", cityName) else ""), 15f, p.text, true))
            if (!open) {
                // The collapsed preview lists up to three names, mine first, then ess, then the
                // rest. With 5 apps it shows three names followed by " …".
                val preview = label(apps.sortedWith(compareBy({ if (it.first.mine) 0 else if (it.first.ess) 1 else 2 }))
                    .take(3).joinToString(", ") { it.first.name } + (if (apps.size > 3) " …" else ""), 12f, p.sub)
                preview.maxLines = 1; preview.ellipsize = TextUtils.TruncateAt.END
                titleCol.addView(preview, lp(t = 1))
            }
            head.addView(titleCol, LinearLayout.LayoutParams(0, -2, 1f))
            head.addView(label("${apps.size}  ${if (open) "▴" else "▾"}", 14f, p.accent, true), lp(w = -2, l = 8))
            holder.addView(head, lp(l = 14, t = 8, r = 14, b = if (open) 4 else 0))
            // A collapsed group shows only its header, skipping the LGBTQ note and the card of
            // rows.
            if (!open) continue
        } else {
            val banner = label("${cat?.icon ?: "📱"} ${(cat?.name ?: key).uppercase(I18n.locale())}" + when {
                // localStack already requires cityName to be non-null here.
                localStack -> " · " + t("nur {0}", cityName!!).uppercase(I18n.locale())
                else -> ""
            }, 13f, p.sub, true)
            banner.letterSpacing = 0.05f
            holder.addView(banner, lp(l = 24, t = 14, r = 24, b = 6))
        }
        val lgbtqNote = country?.lgbtqNote ?: ""
        // The "lgbtq" group gets a highlighted note only when the country supplies non-blank text,
        // but it gets the placesEntry row in every case.
        if (key == "lgbtq" && lgbtqNote.isNotBlank()) {
            holder.addView(label("ℹ️ $lgbtqNote", 13f, p.text).apply {
                background = round(p.warnSoft, 14f)
                setPadding(dp(12), dp(8), dp(12), dp(8))
            }, lp(l = 14, r = 14, b = 6))
        }
        if (key == "lgbtq") holder.addView(placesEntry(), lp(l = 14, r = 14, b = 6))
        val card = vbox()
        card.background = round(p.card, 22f)
        card.setPadding(0, dp(4), 0, dp(4))
        // Rows are ordered city entries first, then mine, then ess, then by name ignoring case.
        // For example, a non-city mine app sorts above a non-city ess app, and two plain apps
        // "beta" and "Alpha" sort as Alpha, beta.
        val rows = apps.sortedWith { x, y ->
            when {
                x.second != y.second -> if (x.second) -1 else 1
                x.first.mine != y.first.mine -> if (x.first.mine) -1 else 1
                x.first.ess == y.first.ess -> x.first.name.lowercase().compareTo(y.first.name.lowercase())
                else -> if (x.first.ess) -1 else 1
            }
        }
        // Dividers go only between rows, never above the first. They are inset on the left so they
        // start past the icon column.
        rows.forEachIndexed { i, (a, isCity) ->
            if (i > 0) {
                val div = View(this)
                div.setBackgroundColor(p.divider)
                card.addView(div, lp(h = 1, l = 68, r = 14))
            }
            card.addView(appRow(a, isCity))
        }
        holder.addView(card, lp(l = 14, r = 14, b = 4))
    }
}

// ── App-Icon: installierte App → Systemicon, sonst mitgeliefertes Logo,
//    sonst geladenes Logo, sonst Buchstabe. ──────────────────────────────────
private val BUNDLED_LOGOS = setOf(
    "app.roamrate",
    "de.brivoto.nahbar",
    "org.fdroid.fdroid",
    "com.aurora.store"
)

/**
 * Tries, in order: the installed app's system icon, a bundled asset logo, a downloaded logo, then
 * a letter. Each path yields a 42dp view.
 */
fun MainActivity.appIcon(a: AppEntry, installed: Boolean): View {
    if (installed && a.pkg != null) {
        // getApplicationIcon throws if the package is not found; the catch turns that into null so
        // the next source is tried.
        val icon = try { packageManager.getApplicationIcon(a.pkg) } catch (e: Exception) { null }
        if (icon != null) return ImageView(this).apply {
            setImageDrawable(icon)
            layoutParams = LinearLayout.LayoutParams(dp(42), dp(42))
        }
    }
    if (a.pkg != null && a.pkg in BUNDLED_LOGOS) {
        // Only packages in BUNDLED_LOGOS are looked up, at logos/<pkg>.png. A missing or
        // undecodable file gives null and falls through.
        val bmp = try { assets.open("logos/${a.pkg}.png").use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
        if (bmp != null) return ImageView(this).apply { // mitgeliefertes Logo
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = round(p.accentSoft, 12f)
            // clipToOutline makes the rounded background clip the bitmap's corners.
            clipToOutline = true
            setImageBitmap(bmp)
            layoutParams = LinearLayout.LayoutParams(dp(42), dp(42))
        }
    }
    if (a.ic != null) {
        val box = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(42), dp(42))
        }
        val img = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = round(p.accentSoft, 12f)
            clipToOutline = true
        }
        box.addView(img, FrameLayout.LayoutParams(dp(42), dp(42)))
        // A cached bitmap is set immediately; otherwise Logos.load is started. The wrapping
        // FrameLayout exists so the lambda, when Logos.load invokes it, can swap the image for a
        // letter icon after this method has returned.
        val cached = Logos.cached(a.ic)
        if (cached != null) img.setImageBitmap(cached)
        else Logos.load(cacheDir, a.ic, dp(42), img) {
            box.removeAllViews(); box.addView(letterIcon(a), FrameLayout.LayoutParams(dp(42), dp(42)))
        }
        return box
    }
    return letterIcon(a)
}

private fun MainActivity.letterIcon(a: AppEntry): View {
    // floorMod keeps the index non-negative for negative hash codes. For example, a hash of -7
    // with 6 colors gives index 5, and the same name always gets the same color.
    val color = avatarColors[Math.floorMod(a.name.hashCode(), avatarColors.size)]
    return label(a.name.trim().take(1).uppercase(), 17f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        background = round(color, 12f)
        layoutParams = LinearLayout.LayoutParams(dp(42), dp(42))
    }
}

// ── App-Zeile — Tipp auf die Zeile öffnet Details, rechts die Aktion ─────────
fun MainActivity.appRow(a: AppEntry, isCity: Boolean): View {
    val installed = isInstalled(a.pkg)
    val row = hbox()
    row.setPadding(dp(14), dp(10), dp(14), dp(10))
    row.isClickable = true
    val ripple = TypedValue()
    // Resolves the theme's selectableItemBackground so the whole row shows touch feedback.
    theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
    row.setBackgroundResource(ripple.resourceId)

    row.addView(appIcon(a, installed))

    val txt = vbox().apply { setPadding(dp(12), 0, dp(8), 0) }
    val titleRow = hbox()
    titleRow.addView(label(a.name, 15f, p.text, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    // The "Wichtig" badge is shown only for ess apps not marked mine.
    if (a.ess && !a.mine) titleRow.addView(label(t("Wichtig"), 11f, p.accent, true).apply {
        background = round(p.accentSoft, 8f); setPadding(dp(6), dp(1), dp(6), dp(1))
    }, lp(w = -2, l = 6))
    if (UserData.keyOf(a) in worldKeys) titleRow.addView(label(t("Weltweit"), 11f, p.sub, true).apply {
        background = round(p.bg, 8f, p.divider)
        setPadding(dp(6), dp(1), dp(6), dp(1))
    }, lp(w = -2, l = 6))
    if (isCity) titleRow.addView(label("🏙️ ${city?.name ?: t("Stadt")}", 11f, p.tagText, true).apply {
        maxLines = 1; background = round(p.tagBg, 8f); setPadding(dp(6), dp(1), dp(6), dp(1))
    }, lp(w = -2, l = 6))
    txt.addView(titleRow)

    // Nur bei Land "ALL": zeigt, wo die App gelistet ist (Liste gekürzt).
    val worldKey = if (country?.code == "ALL") UserData.keyOf(a) else null
    val worldNames = worldKey?.let { appPlaces[it] }.orEmpty()
    val worldLine = when {
        worldKey == null -> null
        a.where == "all" -> t("🌍 Weltweit")
        worldNames.isEmpty() -> null
        // The precedence is: where "all" shows "Weltweit" before any place list. With 5 places,
        // the line shows the first two plus "+3 weitere"; with 3 or fewer, it shows all of them.
        worldNames.size <= 3 -> worldNames.joinToString("   ")
        else -> worldNames.take(2).joinToString("   ") +
            "   " + t("+{0} weitere", worldNames.size - 2)
    }
    if (worldLine != null) {
        txt.addView(label(worldLine, 13f, p.text).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }, lp(t = 3))
    }
    val status = buildList {
        if (installed) add(t("✓ installiert"))
        if (a.note.isNotBlank()) add(a.note)
    }
    if (status.isNotEmpty()) txt.addView(label(status.joinToString(" · "), 12f, if (installed) p.ok else p.sub).apply {
        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    }, lp(t = 2))

    val acct = UserData.get(a)
    // The account chip appears only if at least one of account, registered or notes carries
    // something.
    if (acct != null && (acct.registered || acct.account.isNotBlank() || acct.notes.isNotBlank())) {
        val bits = buildList {
            if (acct.account.isNotBlank()) add(acct.account)
            if (acct.registered) add(t("✓ registriert"))
            if (acct.notes.isNotBlank()) add("📝")
        }
        txt.addView(label("👤 " + bits.joinToString("  ·  "), 12f, p.accent, true).apply {
            background = round(p.accentSoft, 8f)
            setPadding(dp(8), dp(3), dp(8), dp(3))
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, lp(w = -2, t = 4))
    }

    // When use is "no", a lock line shows req, or default text if req is blank. Otherwise a
    // non-blank req shows as a warning.
    if (a.use == "no" || a.req.isNotBlank()) {
        txt.addView(label(if (a.use == "no") "🔒 ${a.req.ifBlank { t("Nur mit lokalen Voraussetzungen") }}" else "⚠ ${a.req}", 12f, p.tagText, true).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }, lp(t = 2))
    }
    regionSperre(a)?.let { region ->
        txt.addView(label(regionText(region), 12f, p.tagText, true).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, lp(t = 2))
    }
    row.addView(txt, LinearLayout.LayoutParams(0, -2, 1f))

    // The button label follows a fixed precedence: installed, then direct download, then web, then
    // store. The button calls open, while the row itself opens the details.
    val action = when {
        installed -> t("Öffnen")
        a.dl != null -> "APK"
        webFirst(a) -> "Web"
        else -> storeShort()
    }
    row.addView(label(action, 12f, if (installed) p.onAccent else p.accent, true).apply {
        background = round(if (installed) p.accent else p.accentSoft, 16f)
        setPadding(dp(12), dp(7), dp(12), dp(7))
        setOnClickListener { open(a, installed) }
    })
    row.setOnClickListener { openDetail(a, isCity) }
    // Returning true consumes the long press, so it does not also fire as a normal click.
    row.setOnLongClickListener { openDetail(a, isCity); true }
    return row
}
