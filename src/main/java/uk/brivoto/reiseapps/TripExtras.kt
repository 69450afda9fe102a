/*
 * Builds the trip checklist card, the trip-package card and a standalone HTML export of a trip.
 * autoChecks derives fixed-order hints from a country's info, and both the on-screen checklist and
 * packHtml use them, so the screen and the file show the same entries. Ticks on automatic entries
 * are stored as "chk:<id>" keys in trip.done, while own entries carry their own done flag. Every
 * change calls Trips.touch and then activity.show() to redraw. Saving sets packTripId before the
 * document picker opens, because the request carries no trip id.
 */
package uk.brivoto.reiseapps

import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout

// Checkliste vorab: automatisch aus den Reise-Infos, die das Land ohnehin hat.
fun autoChecks(co: Country): List<AutoCheck> {
    // Entries are appended in a fixed order: roaming, adapter, volt, money, drive, sos; each is
    // added at most once.
    val out = mutableListOf<AutoCheck>()
    val inf = co.info
    // Germany gets no roaming entry. Other codes are looked up in EU_ROAMING, so "FR" gets the
    // roaming-applies text and "CH" gets the cost warning.
    if (co.code != "DE") {
        out += if (co.code in EU_ROAMING)
            AutoCheck("roaming", "📶", t("EU-Roaming gilt: Handy wie zu Hause nutzen"))
        else
            AutoCheck("roaming", "📶", t("Kein EU-Roaming: Kosten beim Mobilfunkanbieter prüfen oder eSIM besorgen"))
    }
    // Without country info, the result is just the roaming entry, or an empty list for "DE".
    if (inf != null) {
        if (inf.plugs.isNotEmpty()) {
            // Upper-casing lets lower-case data such as "c" match the checks below.
            val plugs = inf.plugs.map { it.uppercase() }
            val txt = when {
                // C or F is checked before E, so ["E", "F"] gets the first text; ["c", "g"]
                // becomes "Typ C, G".
                plugs.any { it == "C" || it == "F" } ->
                    t("Steckdose Typ {0}: deutsche Stecker passen meist", plugs.joinToString(", "))
                "E" in plugs ->
                    t("Steckdose Typ E: Schuko-Stecker mit Loch passen meist, sonst Adapter")
                else -> t("Reiseadapter einpacken (Typ {0})", plugs.joinToString(", "))
            }
            out += AutoCheck("adapter", "🔌", txt)
        }
        // Spannung: Europa ist 220–240 V. Alles andere (z. B. die USA mit 120 V) braucht Aufmerksamkeit,
        // weil nicht jedes Netzteil dieses Spektrum schluckt.
        if (inf.voltage.isNotEmpty() && inf.voltage.none { it in 220..240 })
            // With voltage [120], the text reads "120 V: …". With [230] or [120, 230], a value
            // lies in 220..240, so no entry is added.
            out += AutoCheck("volt", "⚡",
                t("{0} V: Netzteile auf 100 bis 240 V prüfen", inf.voltage.joinToString("/")))
        // Each pair is (code, name), and euro pairs are dropped. ("GBP", "Pfund") is shown as
        // "Pfund (GBP)"; a blank name shows just "GBP".
        val others = inf.currency.filter { it.first != "EUR" }
        if (others.isNotEmpty()) out += AutoCheck("money", "💶",
            t("Andere Währung: {0}. Karte ohne Auslandsgebühr mitnehmen",
                others.joinToString(", ") { if (it.second.isNotBlank()) "${it.second} (${it.first})" else it.first }))
        // Only the exact value "links" adds the left-hand traffic hint.
        if (inf.drive == "links") out += AutoCheck("drive", "🚗", t("Linksverkehr beachten"))
        if (inf.emergency.isNotEmpty()) out += AutoCheck("sos", "🚨",
            t("Notruf merken: {0}", inf.emergency.joinToString(", ")))
    }
    return out
}

// Die Checkliste: Vorschläge aus den vorhandenen Reise-Infos plus eigene Einträge.
// Einmal antippen hakt ab, langes Drücken auf einen eigenen Eintrag öffnet Ändern/Löschen.
private val SUGGESTIONS = listOf(
    "Reisepass oder Ausweis",
    "Krankenversicherungskarte",
    "Ladekabel und Powerbank",
    "Kopie wichtiger Dokumente",
)

// EU/EWR tragen innerhalb des Raums den heimischen Tarif, das Handy funktioniert also wie zu Hause.
private val EU_ROAMING = setOf("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE",
    "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
    "IS", "LI", "NO")

/**
 * Counts ticked automatic keys plus done own items against all entries. Three automatic entries
 * with one ticked and two items with one done show "2/5"; with no entries the count is left off.
 */
fun MainActivity.tripChecklist(c: LinearLayout, trip: Trip, co: Country) {
    val activity = this
    val auto = autoChecks(co)
    val total = auto.size + trip.items.size
    val done = auto.count { "chk:${it.id}" in trip.done } + trip.items.count { it.done }
    c.addView(activity.section(t("✅ Reise-Checkliste") + if (total > 0) "  $done/$total" else ""))
    val box = activity.card(20f).apply { setPadding(0, activity.dp(6), 0, activity.dp(10)) }

    // Zeile: Haken links, optionales Symbol, Text; einmal antippen hakt ab
    fun line(icon: String, text: String, done: Boolean, onToggle: () -> Unit,
             onLong: (() -> Unit)? = null) {
        // Each row toggles through onToggle, persists the trip and rebuilds the whole screen; a
        // long-press handler is attached only when onLong is given, which happens for own items
        // only.
        val r = activity.hbox().apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(activity.dp(12), activity.dp(6), activity.dp(16), activity.dp(6))
            isClickable = true
            setOnClickListener { onToggle(); Trips.touch(activity, trip); activity.show() }
            if (onLong != null) setOnLongClickListener { onLong(); true }
        }
        r.addView(activity.label(if (done) "☑️" else "☐", 19f, if (done) activity.p.ok else activity.p.sub), activity.lp(w = -2, right = 8))
        if (icon.isNotEmpty()) r.addView(activity.label(icon, 16f, activity.p.text), activity.lp(w = -2, right = 8))
        r.addView(activity.label(text, 14f, if (done) activity.p.sub else activity.p.text).apply {
            if (done) paintFlags = paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        }, LinearLayout.LayoutParams(0, -2, 1f))
        box.addView(r)
    }

    if (auto.isNotEmpty()) {
        auto.forEach { a ->
            val key = "chk:${a.id}"
            // remove returns false when the key is absent, and the key is then added, so each tap
            // flips the tick. Ticks survive only while autoChecks keeps producing the same id.
            line(a.icon, a.text, key in trip.done, { if (!trip.done.remove(key)) trip.done += key })
        }
    }
    // The divider appears only when both the automatic and the own groups have entries.
    if (auto.isNotEmpty() && trip.items.isNotEmpty()) box.addView(activity.divider(16))
    trip.items.toList().forEach { item ->
        line("", item.text, item.done, { item.done = !item.done },
            onLong = {
                android.app.AlertDialog.Builder(activity).setTitle(item.text)
                    .setItems(arrayOf(t("✏️ Ändern"), t("🗑️ Löschen"))) { _, which ->
                        when (which) {
                            // Index 0 edits the item and any other index deletes it. askText
                            // ignores blank input, so an edit cannot leave an empty text.
                            0 -> activity.askText(t("Eintrag ändern"), item.text) {
                                item.text = it; Trips.touch(activity, trip); activity.show() }
                            else -> { trip.items.remove(item); Trips.touch(activity, trip); activity.show() }
                        }
                    }.show()
            })
    }
    val addRow = activity.hbox().apply { setPadding(activity.dp(14), activity.dp(8), activity.dp(14), 0) }
    // New items go through askText, so blank or whitespace-only input adds nothing.
    addRow.addView(activity.chip(t("＋ Eintrag"), on = true) {
        activity.askText(t("Was willst du mitnehmen oder erledigen?"), "") {
            trip.items += PackItem(it); Trips.touch(activity, trip); activity.show()
        }
    }, activity.lp(w = -2, right = 8))
    // Suggestions are translated first and then compared ignoring case, so an own item "reisepass
    // oder ausweis" hides that suggestion. The button adds all remaining ones at once and
    // disappears once all are present.
    val fresh = SUGGESTIONS.map { t(it) }.filter { s -> trip.items.none { it.text.equals(s, true) } }
    if (fresh.isNotEmpty()) addRow.addView(activity.chip(t("💡 Vorschläge"), on = false) {
        fresh.forEach { trip.items += PackItem(it) }
        Trips.touch(activity, trip); activity.show()
    }, activity.lp(w = -2))
    box.addView(addRow)
    // The long-press hint is shown only when there are own items to long-press.
    if (trip.items.isNotEmpty()) box.addView(activity.label(
        t("Lange drücken auf einen eigenen Eintrag: ändern oder löschen."), 11f, activity.p.sub).apply {
        setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0)
    })
    c.addView(box, activity.lp(left = 14, right = 14, bottom = 10))
}

// Reise, deren Reisepaket gerade als Datei gespeichert wird.
var packTripId: String? = null

/**
 * The save chip starts savePack and the share chip passes the country and the optional city to
 * sharePlace; the card holds no state of its own.
 */
fun MainActivity.tripPackCard(c: LinearLayout, trip: Trip, co: Country, ci: City?) {
    val activity = this
    val box = activity.card(20f)
    box.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(14))
    box.addView(activity.label(t("📦  Reisepaket"), 15f, activity.p.text, bold = true))
    box.addView(activity.label(
        t("Apps, Länder-Infos und deine Liste sind schon auf dem Gerät und funktionieren ohne Internet. "
            + "Als Datei gespeichert hast du alles zusätzlich griffbereit: Apps mit Links, Notrufnummern, "
            + "Checkliste und deine Notizen."), 13f, activity.p.sub), activity.lp(top = 4))
    val row = activity.hbox().apply { setPadding(0, activity.dp(10), 0, 0) }
    row.addView(activity.chip(t("💾 Reisepaket speichern"), on = true) { savePack(activity, trip) },
        activity.lp(w = -2, right = 8))
    row.addView(activity.chip(t("↗ Teilen"), on = false) { activity.sharePlace(co, ci) }, activity.lp(w = -2))
    box.addView(row)
    c.addView(box, activity.lp(left = 14, right = 14, bottom = 10))
}

private fun savePack(activity: MainActivity, trip: Trip) {
    // If no country matches trip.code, nothing happens and packTripId keeps its previous value.
    val co = activity.data.countries.firstOrNull { it.code == trip.code } ?: return
    // The trip id is set before the picker opens, because the intent with request code REQ_PACK carries
    // no trip id.
    packTripId = trip.id
    // Every run of characters that are not letters or digits becomes one hyphen. "St. Moritz"
    // becomes "St-Moritz", and Unicode letters as in "Zürich" are kept.
    val safe = (trip.city ?: co.name).replace(Regex("[^\\p{L}\\p{N}]+"), "-")
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("text/html").putExtra(Intent.EXTRA_TITLE, t("Reisepaket") + "-" + safe + ".html")
    // If no app handles the create-document intent, the exception is caught and a toast is shown
    // instead; packTripId stays set in that case.
    try { activity.startActivityForResult(intent, MainActivity.REQ_PACK) } catch (e: Exception) { activity.toast(t("Speichern ist hier nicht möglich")) }
}

/**
 * htmlEncode escapes <, >, &, and both quote marks. All data and user text below passes through
 * it, including href values.
 */
private fun esc(s: String): String = TextUtils.htmlEncode(s)

// Der gesamte Reiseplan als eigenständige HTML-Seite, mit Quellenhinweis für die Länder-Infos.
fun MainActivity.packHtml(trip: Trip): String {
    val activity = this
    // Returns an empty string when the trip's country code is unknown.
    val co = activity.data.countries.firstOrNull { it.code == trip.code } ?: return ""
    // ci is null when the trip has no city or the name is not in the country's list; the header
    // then omits the "country ·" prefix.
    val ci = co.cities.firstOrNull { it.name == trip.city }
    val place = trip.city ?: co.name
    val sb = StringBuilder()
    // The styles are inlined and no external files are referenced, so the saved page opens on its
    // own; the language attribute comes from I18n.lang().
    sb.append("""<!doctype html><html lang="${I18n.lang()}"><head><meta charset="utf-8">""")
        .append("""<meta name="viewport" content="width=device-width,initial-scale=1">""")
        .append("<title>").append(esc(t("Reisepaket"))).append(" ").append(esc(place)).append("</title><style>")
        .append("""body{font:15px/1.5 system-ui,sans-serif;color:#15181D;background:#F6F7F9;margin:0;padding:16px}""")
        .append("""main{max-width:720px;margin:auto}header{background:#15181D;color:#fff;border-radius:20px;padding:18px 20px}""")
        .append("""header h1{margin:0;font-size:26px}header p{margin:4px 0 0;color:#C9CDD4}""")
        .append(""".rb{height:3px;border-radius:2px;margin-top:12px;background:linear-gradient(90deg,#FF6B6B,""")
        .append("""#FFA94D,#FFE066,#69DB7C,#4DABF7,#B197FC)}""")
        .append("""section{background:#fff;border:1px solid #EDEEF1;border-radius:18px;padding:12px 16px;margin-top:12px}""")
        .append("""h2{font-size:13px;letter-spacing:.06em;text-transform:uppercase;color:#6A707B;margin:4px 0 8px}""")
        .append("""ul{padding-left:20px}li{margin:4px 0}a{color:#15181D}.s{color:#6A707B;font-size:13px}""")
        .append("""footer{color:#6A707B;font-size:12px;margin:16px 4px}</style></head><body><main>""")
    sb.append("<header><h1>").append(esc("${co.flag} $place")).append("</h1><p>")
        .append(esc((if (ci != null) "${co.name} · " else "") + Trips.whenText(trip))).append("</p>")
        .append("""<div class="rb"></div></header>""")
    // Wissen
    co.info?.let { i ->
        sb.append("<section><h2>").append(esc(t("Gut zu wissen"))).append("</h2><ul>")
        // li skips blank values, so missing info fields produce no row rather than an empty one.
        fun li(k: String, v: String) { if (v.isNotBlank()) sb.append("<li><b>").append(esc(k)).append(":</b> ").append(esc(v)).append("</li>") }
        li(t("Notruf"), i.emergency.joinToString(", "))
        li(t("Steckdose"), (if (i.plugs.isNotEmpty()) t("Typ {0}", i.plugs.joinToString(", ")) else "") +
            (if (i.voltage.isNotEmpty()) " · ${i.voltage.joinToString("/")} V" else ""))
        li(t("Währung"), i.currency.joinToString(", ") { if (it.second.isNotBlank()) "${it.second} (${it.first})" else it.first })
        li(t("Verkehr"), when (i.drive) { "links" -> t("Linksverkehr"); "rechts" -> t("Rechtsverkehr"); else -> "" })
        li(t("Vorwahl"), i.calling.joinToString(", "))
        li(t("Trinkgeld"), i.tip)
        // The Wikipedia credit is added only when a tipping text is present, since that is the
        // only value taken from it.
        sb.append("</ul><p class=\"s\">").append(esc(if (i.tip.isNotBlank())
            t("Quelle: Wikidata (CC0), Trinkgeld: Wikipedia (CC BY-SA). Angaben ohne Gewähr.")
            else t("Quelle: Wikidata (CC0). Angaben ohne Gewähr."))).append("</p></section>")
    }
    // Checkliste
    val auto = autoChecks(co)
    // The section is skipped when there are neither automatic nor own entries; ticks use the same
    // "chk:" keys as the screen.
    if (auto.isNotEmpty() || trip.items.isNotEmpty()) {
        sb.append("<section><h2>").append(esc(t("Checkliste"))).append("</h2><ul>")
        auto.forEach { a -> sb.append("<li>").append(if ("chk:${a.id}" in trip.done) "☑ " else "☐ ")
            .append(esc(a.icon + " " + a.text)).append("</li>") }
        trip.items.forEach { it -> sb.append("<li>").append(if (it.done) "☑ " else "☐ ").append(esc(it.text)).append("</li>") }
        sb.append("</ul></section>")
    }
    // Apps mit Nutzerdaten und Web-Link
    val items = Catalog.tripEntries(activity.data, trip, activity.hiddenCats())
    val installed = Catalog.installed(activity)
    // The heading "Apps" is not translated, and the number is the size of the list.
    sb.append("<section><h2>Apps (").append(items.size).append(")</h2><ul>")
    items.forEach { (e, _) ->
        sb.append("<li>").append(if (Catalog.isDone(trip, e, installed)) "☑ " else "☐ ")
        // When appLink gives null, the name is shown in bold without a link.
        val url = appLink(e)
        if (url != null) sb.append("<a href=\"").append(esc(url)).append("\">").append(esc(e.name)).append("</a>")
        else sb.append("<b>").append(esc(e.name)).append("</b>")
        if (e.note.isNotBlank()) sb.append(" <span class=\"s\">").append(esc(e.note)).append("</span>")
        if (e.req.isNotBlank()) sb.append("<br><span class=\"s\">⚠ ").append(esc(e.req)).append("</span>")
        // Only non-blank account and notes values are shown, joined with " · "; with neither, no
        // extra line is written.
        UserData.get(e)?.let { r ->
            val bits = listOfNotNull(r.account.takeIf { it.isNotBlank() }?.let { t("Konto: {0}", it) },
                r.notes.takeIf { it.isNotBlank() }?.let { t("Notiz: {0}", it) })
            if (bits.isNotEmpty()) sb.append("<br><span class=\"s\">").append(esc(bits.joinToString(" · "))).append("</span>")
        }
        sb.append("</li>")
    }
    sb.append("</ul></section>")
    val web = webLink(co, ci)
    sb.append("<section><h2>Online</h2><p><a href=\"").append(esc(web)).append("\">").append(esc(web)).append("</a></p></section>")
    // The footer shows the data version from activity.data.
    sb.append("<footer>").append(esc(t("Erstellt mit LocalAppFinder · Stand der Daten: {0}", activity.data.version)))
        .append("</footer></main></body></html>")
    return sb.toString()
}

// Einzeiligen Text abfragen. Leer bleibt ohne Wirkung.
fun MainActivity.askText(title: String, value: String, done: (String) -> Unit) {
    val activity = this
    // The cursor is placed after the prefilled text, so the user can keep typing or erase from the
    // end.
    val f = EditText(activity).apply { setText(value); setSelection(value.length); isSingleLine = true }
    val wrap = LinearLayout(activity).apply { setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0) }
    wrap.addView(f, LinearLayout.LayoutParams(-1, -2))
    // The input is trimmed and empty results are dropped, so done runs only with non-empty text;
    // Cancel does nothing.
    android.app.AlertDialog.Builder(activity).setTitle(title).setView(wrap)
        .setPositiveButton("OK") { _, _ -> f.text.toString().trim().takeIf { it.isNotEmpty() }?.let(done) }
        .setNegativeButton(t("Abbrechen"), null).show()
}
