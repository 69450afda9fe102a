/*
 * Builds MainActivity's views in code: density-scaled sizes, labels, rounded backgrounds, cards,
 * headers, a search field, a progress bar, the shell with its tab bar, and the choice of screen.
 * Many helpers are extensions on MainActivity with a plain-function twin that takes the activity
 * as first argument. buildShell has to run first, because it assigns progressBox, progressText,
 * progressBar, container and nav, which show() then uses. show() clears the container, builds one
 * screen from the activity's state and colours the active tab label. The region functions use
 * regionRef and the device locale to decide whether an app is bound to one country's store, and
 * explain this in a dialog.
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import uk.brivoto.reiseapps.MainActivity.Tab

// Bausteine der Oberfläche: Maße, Texte, Boxen, Karten, Kopfbereiche, Shell und Bildschirmwahl.

const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Shorthand for translated text: the key and the spread arguments go to I18n.t unchanged.
 */
fun t(key: String, vararg args: Any): String = I18n.t(key, *args)

/**
 * Multiplies by the display density and adds 0.5 before toInt truncates, so positive values round
 * to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 is 5.0, giving 5 px.
 */
fun MainActivity.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
@JvmName("dpOf")
fun dp(a: MainActivity, v: Int): Int = a.dp(v)

/** LinearLayout-Parameter: w/h roh (px, -1/-2), Ränder in dp. Die Aufrufer nennen die Ränder
 *  l/t/r/b, left/top/right/bottom, ml/mt/mr/mb oder bot, die Maße auch width/height. */
fun MainActivity.lp(
    w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = WRAP,
    l: Int = 0, t: Int = 0, r: Int = 0, b: Int = 0,
    left: Int = l, top: Int = t, right: Int = r, bottom: Int = b,
    ml: Int = left, mt: Int = top, mr: Int = right, mb: Int = bottom, bot: Int = mb,
    width: Int = w, height: Int = h,
): LinearLayout.LayoutParams = LinearLayout.LayoutParams(width, height).apply {
    // Each margin comes from the most specific alias the caller set: bot beats mb, mb beats
    // bottom, bottom beats b, and the other sides follow the same order. Only the margins go
    // through dp(); width and height stay raw pixels or MATCH_PARENT/WRAP_CONTENT. For example,
    // lp(b = 10) at density 2 gives a 20 px bottom margin.
    setMargins(dp(ml), dp(mt), dp(mr), dp(bot))
}
/**
 * Its margins go in as l, t, r, b of the extension, so the ml/mt/mr/mb/bot and width/height
 * aliases keep their defaults.
 */
@JvmName("lpOf")
fun lp(a: MainActivity, w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = WRAP,
       l: Int = 0, t: Int = 0, r: Int = 0, b: Int = 0,
       left: Int = l, top: Int = t, right: Int = r, bottom: Int = b) =
    a.lp(w, h, left, top, right, bottom)

fun MainActivity.label(text: CharSequence, size: Float, color: Int, bold: Boolean = false): TextView =
    TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        // Only switches to bold; with bold false the TextView keeps its default typeface.
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }
@JvmName("labelOf")
fun label(a: MainActivity, text: CharSequence, size: Float, color: Int, bold: Boolean = false) =
    a.label(text, size, color, bold)

fun MainActivity.hbox(): LinearLayout = LinearLayout(this).apply {
    // Centres children vertically, so icons and text of different sizes in one row share a middle
    // line.
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
}
fun MainActivity.vbox(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
@JvmName("hboxOf")
fun hbox(a: MainActivity) = a.hbox()
@JvmName("vboxOf")
fun vbox(a: MainActivity) = a.vbox()

/** Abgerundete Fläche; stroke = Randfarbe (1 dp). */
fun MainActivity.round(color: Int, radiusDp: Float, stroke: Int? = null): Drawable = GradientDrawable().apply {
    setColor(color)
    // The radius is scaled by the raw density without rounding, unlike dp(), so fractional pixel
    // radii are kept.
    cornerRadius = radiusDp * resources.displayMetrics.density
    // The border is 1 dp wide; a null stroke leaves the shape without a border.
    if (stroke != null) setStroke(dp(1), stroke)
}
@JvmName("roundOf")
fun round(a: MainActivity, color: Int, radiusDp: Float, stroke: Int? = null) = a.round(color, radiusDp, stroke)

fun MainActivity.card(radius: Float = 22f): LinearLayout = vbox().apply { background = round(p.card, radius) }
@JvmName("cardOf")
fun card(a: MainActivity, radius: Float = 22f) = a.card(radius)

/**
 * Upper-cases with the locale that I18n reports instead of the JVM default, so case rules follow
 * that locale.
 */
fun MainActivity.section(title: String): View = label(title.uppercase(I18n.locale()), 13f, p.sub, true).apply {
    letterSpacing = 0.05f
    setPadding(dp(24), dp(18), dp(24), dp(6))
}
@JvmName("sectionOf")
fun section(a: MainActivity, title: String) = a.section(title)

fun MainActivity.divider(insetDp: Int): View = View(this).apply {
    setBackgroundColor(p.divider)
    // The height is a fixed 1 px, not dp, so the line stays one pixel thin on every density; only
    // the left inset is scaled.
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { leftMargin = dp(insetDp) }
}
@JvmName("dividerOf")
fun divider(a: MainActivity, insetDp: Int) = a.divider(insetDp)

fun MainActivity.banner(text: String, bg: Int): View = label(text, 14f, p.text).apply {
    background = round(bg, 16f)
    setPadding(dp(14), dp(12), dp(14), dp(12))
    // The banner carries its own margins, so callers can add it without layout parameters.
    layoutParams = lp(l = 14, t = 4, r = 14, b = 10)
}

/** Schlichter Kopf: Ort-Chip, großer Titel, Unterzeile. */
fun MainActivity.hero(chip: View?, title: String, subtitle: String?, titleSize: Float = 24f): View = vbox().apply {
    setPadding(dp(20), dp(14), dp(20), dp(10))
    // The chip keeps its own width instead of stretching across the header.
    if (chip != null) addView(chip, lp(w = WRAP, b = 10))
    addView(label(title, titleSize, p.text, true))
    // The subtitle line is skipped for null, empty or whitespace-only text.
    if (!subtitle.isNullOrBlank()) addView(label(subtitle, 13f, p.sub), lp(t = 4))
}

fun MainActivity.locChip(text: String, click: () -> Unit): View = label(text, 13f, p.text, true).apply {
    background = round(p.card, 18f, p.divider)
    setPadding(dp(12), dp(6), dp(12), dp(6))
    setOnClickListener { click() }
}

/** Dunkler Kopf mit Verlauf: Zurück-Chip, Symbol + Titel, Unterzeile, Aktionen und ein
 *  Hauptknopf (cardAction). top = erster Block der Seite. */
fun MainActivity.gradientHero(
    back: Pair<String, () -> Unit>?, icon: String?, title: String, subtitle: String?,
    cardAction: Pair<String, () -> Unit>? = null, actions: List<Pair<String, () -> Unit>>? = null,
    top: Boolean = false, large: Boolean = false,
): View {
    val box = vbox()
    // A diagonal gradient from heroA at top left to heroB at bottom right, with the corner radius
    // converted to pixels through dp().
    box.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(p.heroA, p.heroB))
        .apply { cornerRadius = dp(24).toFloat() }
    box.setPadding(dp(18), dp(14), dp(18), dp(16))
    // Local builder shared by the back chip, the action pills and the main card button, so all
    // three get the same shape, padding and click wiring.
    fun pill(text: String, bg: Int, fg: Int, click: () -> Unit) = label(text, 13f, fg, true).apply {
        background = round(bg, 16f); setPadding(dp(12), dp(6), dp(12), dp(6))
        setOnClickListener { click() }
    }
    if (back != null) box.addView(pill(back.first, 0x26FFFFFF, p.onHero, back.second), lp(w = WRAP, b = 10))
    box.addView(hbox().apply {
        if (!icon.isNullOrBlank()) addView(label(icon, if (large) 34f else 28f, p.onHero), lp(w = WRAP, r = 10))
        // Width 0 with weight 1 gives the title whatever the icon leaves, so a long title wraps
        // instead of pushing the icon out.
        addView(label(title, if (large) 26f else 22f, p.onHero, true), LinearLayout.LayoutParams(0, WRAP, 1f))
    })
    if (!subtitle.isNullOrBlank()) box.addView(label(subtitle, 13f, p.onHeroSub), lp(t = 4))
    // The action row is added only for a non-null, non-empty list.
    if (!actions.isNullOrEmpty()) box.addView(hbox().apply {
        actions.forEach { (text, click) -> addView(pill(text, 0x26FFFFFF, p.onHero, click), lp(w = WRAP, r = 8)) }
    }, lp(t = 12))
    // The main button swaps the roles: p.onHero fills the background and a fixed colour is used
    // for the text, centred and with taller padding.
    if (cardAction != null) box.addView(pill(cardAction.first, p.onHero, 0xFF15181D.toInt(), cardAction.second)
        .apply { gravity = Gravity.CENTER; setPadding(dp(12), dp(10), dp(12), dp(10)) }, lp(t = 12))
    // The top margin is 14 dp for the first block of a page and 6 dp otherwise.
    box.layoutParams = lp(l = 14, t = if (top) 14 else 6, r = 14, b = 12)
    return box
}
fun gradientHero(
    a: MainActivity, back: Pair<String, () -> Unit>?, icon: String?, title: String, subtitle: String?,
    cardAction: Pair<String, () -> Unit>? = null, actions: List<Pair<String, () -> Unit>>? = null,
    large: Boolean = false,
) = a.gradientHero(back, icon, title, subtitle, cardAction, actions, large = large)

/** Suchfeld. Mit onTap ist es nur ein Knopf, der die Suche öffnet; sonst meldet es jede Eingabe. */
fun MainActivity.searchBox(hint: String, value: String, autoFocus: Boolean,
                           onChange: ((String) -> Unit)?, onTap: (() -> Unit)?): View {
    val box = hbox().apply {
        background = round(p.card, 18f, p.divider)
        setPadding(dp(14), dp(4), dp(14), dp(4))
        layoutParams = lp(l = 14, r = 14, b = 10)
    }
    box.addView(label("🔍", 15f, p.sub), lp(w = WRAP, r = 8))
    val edit = EditText(this).apply {
        this.hint = hint; setText(value); isSingleLine = true; textSize = 15f
        setTextColor(p.text); setHintTextColor(p.sub); background = null
    }
    box.addView(edit, LinearLayout.LayoutParams(0, WRAP, 1f))
    // With onTap the field cannot take focus, so no keyboard opens, onChange and autoFocus are
    // ignored, and a tap on either the field or the box calls onTap.
    if (onTap != null) {
        edit.isFocusable = false
        edit.setOnClickListener { onTap() }
        box.setOnClickListener { onTap() }
    } else {
        // Puts the cursor after the prefilled text.
        edit.setSelection(value.length)
        // The listener is attached after setText(value), so the prefilled value does not reach
        // onChange; every later edit reports the whole text, and a null Editable is reported as
        // "".
        edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { onChange?.invoke(s?.toString() ?: "") }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Posted, so focus and keyboard are requested after this function returns and the caller
        // has had the chance to attach the box.
        if (autoFocus) edit.post {
            edit.requestFocus()
            (getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(edit, 0)
        }
    }
    return box
}
@JvmName("searchBoxOf")
fun searchBox(a: MainActivity, hint: String, value: String, autoFocus: Boolean,
              onChange: ((String) -> Unit)?, onTap: (() -> Unit)?) = a.searchBox(hint, value, autoFocus, onChange, onTap)

fun MainActivity.scrollPage(content: View): View = ScrollView(this).apply {
    // Short content is stretched to the page height instead of ending mid-screen.
    isFillViewport = true
    (content as? ViewGroup)?.let { if (it.paddingBottom == 0) it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, dp(24)) }
    addView(content)
}
@JvmName("scrollPageOf")
fun scrollPage(a: MainActivity, content: View) = a.scrollPage(content)

/** Fortschrittsbalken done/total. */
fun MainActivity.progressLine(done: Int, total: Int): View = LinearLayout(this).apply {
    background = round(p.divider, 3f)
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6))
    // The filled share is done clamped into 0..total, divided by total, and 0 when total is 0 or
    // negative: 3 of 4 gives weights 0.75 and 0.25, and 7 of 4 is clamped to a full bar.
    val part = if (total <= 0) 0f else done.coerceIn(0, total).toFloat() / total
    addView(View(this@progressLine).apply { background = round(p.ok, 3f) }, LinearLayout.LayoutParams(0, -1, part))
    // The empty view takes the remaining weight, so the two weights always add up to 1.
    addView(View(this@progressLine), LinearLayout.LayoutParams(0, -1, 1f - part))
}
@JvmName("progressLineOf")
fun progressLine(a: MainActivity, done: Int, total: Int) = a.progressLine(done, total)

// ---------- Shell: Inhalt, Fortschritt, Reiterleiste ----------

private val TAB_LABELS = listOf("🏠" to "Start", "🧳" to "Reisen", "🎉" to "Events", "💬" to "Räume", "⭐" to "Meine", "☰" to "Mehr")

/**
 * Assigns the shell fields on the activity and calls setContentView; show() and any progress
 * reporting depend on these fields.
 */
@JvmName("buildShellOf")
fun buildShell(a: MainActivity) = with(a) {
    val root = vbox().apply { setBackgroundColor(p.bg) }
    progressBox = vbox().apply {
        // The progress area starts hidden and takes no space until something shows it.
        setPadding(dp(16), dp(8), dp(16), dp(8)); setBackgroundColor(p.accentSoft); visibility = View.GONE
    }
    progressText = label("", 13f, p.text)
    progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    progressBox.addView(progressText)
    progressBox.addView(progressBar, lp(t = 4))
    root.addView(progressBox)
    container = FrameLayout(this)
    // Height 0 with weight 1 lets the content take all the space between the progress area and the
    // tab bar.
    root.addView(container, LinearLayout.LayoutParams(-1, 0, 1f))
    nav = hbox().apply { setBackgroundColor(p.card); setPadding(0, dp(6), 0, dp(8)) }
    // Tab.values() and TAB_LABELS are matched by index, so both lists must keep the same order and
    // TAB_LABELS needs at least as many entries. The Tab stored as tag is what show() compares to
    // colour the active label.
    Tab.values().forEachIndexed { i, to ->
        nav.addView(vbox().apply {
            gravity = Gravity.CENTER_HORIZONTAL; isClickable = true
            tag = to
            addView(label(TAB_LABELS[i].first, 20f, p.text).apply { gravity = Gravity.CENTER })
            // Only the name goes through t(); the icon is shown as it is. show() expects this text
            // label at child index 1.
            addView(label(t(TAB_LABELS[i].second), 11f, p.sub).apply { gravity = Gravity.CENTER })
            setOnClickListener { openTab(to) }
        }, LinearLayout.LayoutParams(0, WRAP, 1f))
    }
    root.addView(nav)
    setContentView(root)
}

/** Baut den Inhalt für Reiter und Zustand neu. Bleibt es beim selben Bildschirm, bleibt auch die
 *  Scrollposition; scrollY setzt sie ausdrücklich. */
fun MainActivity.show(scrollY: Int? = null) {
    // Joins every piece of state that selects a screen. A rebuild with an equal key counts as the
    // same screen and keeps its scroll offset.
    val key = "$tab|${detail?.name}|$placesMode|$assignMode|$inList|$placeOpen|$tripId|${country?.code}|${city?.name}"
    // An explicit scrollY wins. Otherwise the old offset is read only when the key is unchanged
    // and the current page is a ScrollView; in any other case it is null and the new page starts
    // at the top.
    val keep = scrollY ?: if (key == lastScreenKey) (container.getChildAt(0) as? ScrollView)?.scrollY else null
    // The key is stored before the old views are removed, so the next call compares against this
    // screen.
    lastScreenKey = key
    container.removeAllViews()
    val d = detail
    // A trip is looked up only on the trips tab; an unknown id gives null, which falls back to the
    // trips list.
    val trip = if (tab == Tab.TRIPS) tripId?.let { Trips.get(it) } else null
    // Order matters: an open detail beats every tab, and on HOME placesMode beats inList, which
    // beats placeOpen. assignMode is only checked when tab is none of HOME, TRIPS, EVENTS, ROOMS
    // or MINE.
    val v = when {
        d != null -> detailScreen(d, detailIsCity)
        tab == Tab.HOME && placesMode -> placesScreen()
        tab == Tab.HOME && inList -> listScreen()
        tab == Tab.HOME && placeOpen -> overviewScreen()
        tab == Tab.HOME -> homeScreen()
        tab == Tab.TRIPS -> if (trip != null) tripScreen(trip) else tripsScreen()
        tab == Tab.EVENTS -> eventsScreen()
        tab == Tab.ROOMS -> roomsScreen()
        tab == Tab.MINE -> mineScreen()
        assignMode -> assignScreen()
        else -> moreScreen()
    }
    container.addView(v)
    // The Loci button is added only to the home overview of an open place with a country set,
    // which is the overviewScreen case above.
    if (d == null && tab == Tab.HOME && placeOpen && !inList && !placesMode) country?.let { addLociButton(it, city) }
    // The restore is posted to run later on the main thread instead of straight after addView, and
    // only when the new page is itself a ScrollView.
    if (keep != null && v is ScrollView) v.post { v.scrollTo(0, keep) }
    for (i in 0 until nav.childCount) {
        val item = nav.getChildAt(i) as LinearLayout
        (item.getChildAt(1) as TextView).setTextColor(if (item.tag == tab) p.accent else p.sub)
    }
}
@JvmName("showOf")
fun show(a: MainActivity, scrollY: Int? = null) = a.show(scrollY)

/** Nicht zugeordnete Einträge (z. B. aus einem Backup) einer App der Daten zuweisen. */
fun MainActivity.assignScreen(): View {
    val page = vbox()
    // The back chip leaves assign mode and rebuilds, which lands on the remaining tab's screen.
    page.addView(hero(locChip("‹  " + t("Mehr")) { assignMode = false; show() },
        t("Nicht zugeordnete Einträge"), t("Tippe einen Eintrag an und wähle die passende App.")))
    val list = UserData.unassigned(index)
    if (list.isEmpty()) {
        page.addView(label(t("Alle Einträge sind zugeordnet."), 14f, p.sub).apply { setPadding(dp(24), dp(16), dp(24), 0) })
        return scrollPage(page)
    }
    val box = card()
    list.forEachIndexed { i, (key, reg) ->
        if (i > 0) box.addView(divider(16))
        box.addView(vbox().apply {
            setPadding(dp(16), dp(12), dp(16), dp(12)); isClickable = true
            addView(label(reg.name, 15f, p.text, true))
            // Account and notes are joined with " · " after blank ones are dropped; when both are
            // blank, no second line is added.
            val extra = listOf(reg.account, reg.notes).filter { it.isNotBlank() }.joinToString(" · ")
            if (extra.isNotEmpty()) addView(label(extra, 12f, p.sub).apply { maxLines = 2 })
            setOnClickListener {
                // Apps are sorted by lower-cased name. The dialog's index w points into this same
                // sorted list, so the labels and apps[w] must come from it in one order.
                val apps = index.values.sortedBy { it.name.lowercase() }
                AlertDialog.Builder(this@assignScreen).setTitle(t("Zuordnen: {0}", reg.name))
                    .setItems(apps.map { "${it.name}  ${appCountries[UserData.keyOf(it)] ?: ""}" }.toTypedArray()) { _, w ->
                        UserData.reassign(this@assignScreen, key, apps[w]); show()
                    }
                    .setNegativeButton(t("Abbrechen"), null).show()
            }
        })
    }
    page.addView(box, lp(l = 14, r = 14))
    return scrollPage(page)
}

// ---------- Regionssperre ----------

fun setRegionRef(s: Set<String>) { regionRef = s }

/** Land, an dessen Store die App gebunden ist: ihr Heimatland, wenn die Daten es in region_ref
 *  führen und das Gerät nicht dort zu Hause ist; sonst null. */
fun MainActivity.regionSperre(a: AppEntry): String? {
    val home = Locale.getDefault().country.uppercase(Locale.ROOT)
    // Returns the app's region only when it is non-empty, listed in regionRef and not the device
    // country. For example, region "JP" with "JP" in regionRef gives "JP" on a device whose locale
    // country is "DE", and null on one whose country is "JP".
    return a.region.takeIf { it.isNotEmpty() && it in regionRef && it != home }
}

fun MainActivity.regionText(reg: String): String {
    // Falls back to the bare code when no country in the data has it.
    val co = data.countries.firstOrNull { it.code == reg }
    return t("🔒 Nur im Store von {0}", co?.let { "${it.flag} ${it.name}" } ?: reg)
}

fun MainActivity.regionHilfe(a: AppEntry, reg: String) {
    AlertDialog.Builder(this).setTitle(regionText(reg))
        .setMessage(t("{0} gibt es nur im App-Store von {1}. Mit einem Konto aus einem anderen Land findet der Store die App meist nicht. Hilfe: ein Konto für dieses Land, die Webseite des Anbieters oder eine Store-App wie Aurora.",
            a.name, data.countries.firstOrNull { it.code == reg }?.name ?: reg))
        .setPositiveButton("OK", null).show()
}
