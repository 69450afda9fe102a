/*
 * Builds two parts of a destination screen as extensions on MainActivity: a compact EU & Schengen
 * row and a collapsible Dos & Don'ts card. euBlock turns an EuInfo into status sentences through
 * euLines, which formats date strings with euDate, and adds the euNote sentences for the city and
 * country codes. kundeCard reads its open state from the "kundeOpen" preference. Tapping the
 * header flips that state and calls show() so the card is built again. kundeCardSection groups
 * items by art in KUNDE_ARTEN order, with kundeTitel headings, and passes each text through
 * KundeTexte.tr.
 */
package uk.brivoto.reiseapps

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

// Arten der Dos & Don'ts mit ihrem Emoji, in Anzeigereihenfolge
val KUNDE_ARTEN = listOf(
    "warnung" to "⚠️", "do" to "✅", "dont" to "🚫", "gesetz" to "⚖️", "fakt" to "🤓")

/**
 * Parses a root-locale yyyy-MM-dd string and reformats it as a medium date in I18n.locale(). Any
 * exception returns the input unchanged, so "2004-05-01" becomes a localized date while "part"
 * comes back as "part".
 */
fun euDate(d: String): String = try {
    DateFormat.getDateInstance(DateFormat.MEDIUM, I18n.locale())
        .format(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(d)!!)
} catch (_: Exception) { d }

// Merker im JSON → lokalisierter Satz (unbekannte werden ignoriert)
fun euNote(code: String): String = when (code) {
    "euro_agreement" -> t("Der Euro ist per Abkommen mit der EU das offizielle Zahlungsmittel.")
    "euro_unilateral" -> t("Bezahlt wird mit Euro, eingeführt ohne Abkommen mit der EU.")
    "euro_oct" -> t("Bezahlt wird trotzdem mit Euro.")
    "dk_outside" -> t("Gehört zum Königreich Dänemark, aber nicht zur EU und nicht zum Schengen-Raum.")
    "crown_dependency" -> t("Britischer Kronbesitz: weder Teil Großbritanniens noch der EU.")
    "customs_union" -> t("Zollunion mit der EU.")
    "customs_union_part" -> t("Zollunion mit der EU nur für Industriewaren. Für Urlauber gelten Freimengen, z. B. für Tabak und Alkohol.")
    "outermost" -> t("Gehört zu Frankreich und zur EU (Gebiet in äußerster Randlage), es gilt der Euro. Nicht im Schengen-Raum, deshalb Ausweis bei Ein- und Ausreise.")
    "gi" -> t("Britisches Überseegebiet, nicht in der EU. Regeln an der Grenze zu Spanien vor der Reise prüfen.")
    "sj" -> t("Gehört zu Norwegen, liegt aber außerhalb des Schengen-Raums und des EWR. Bei Flügen vom Festland gibt es eine Passkontrolle.")
    "cta" -> t("Nicht im Schengen-Raum. Gehört zum gemeinsamen Reisegebiet (Common Travel Area) von Irland, Großbritannien, Isle of Man und Kanalinseln.")
    "canary" -> t("Kanarische Inseln: in der EU und im Schengen-Raum, aber außerhalb des EU-Steuer- und Zollgebiets. Bei der Rückreise gelten Freimengen wie aus einem Nicht-EU-Land.")
    "oct" -> t("Überseegebiet eines EU-Landes, aber nicht Teil der EU. Nicht im Schengen-Raum, eigene Zollregeln.")
    "ad_border" -> t("Nicht im Schengen-Raum: an den Grenzen zu Spanien und Frankreich wird kontrolliert, Ausweis mitnehmen.")
    "mc_customs" -> t("Gehört über Frankreich zum Zollgebiet der EU.")
    "ax" -> t("Teil Finnlands und der EU, aber außerhalb des EU-Steuergebiets: für Waren gelten Freimengen wie bei einem Nicht-EU-Land.")
    "ch_bilateral" -> t("Nicht in der EU, aber im Schengen-Raum. Zur EU gibt es eine Zollgrenze, Freimengen beachten.")
    "open_border" -> t("Nicht in der EU, aber offene Grenze ohne Kontrollen zum Schengen-Raum.")
    "cy_schengen_pending" -> t("Zypern wendet die Schengen-Regeln noch nicht voll an: bei der Einreise wird der Ausweis kontrolliert.")
    "cy_north" -> t("Im Norden der Insel, der nicht von der Republik Zypern kontrolliert wird, gilt EU-Recht vorerst nicht. An den Übergängen wird kontrolliert.")
    "candidate" -> t("Offizieller Kandidat für den EU-Beitritt.")
    else -> ""
}

/**
 * Each EuInfo string is either "part", a ten-character ISO date (the length == 10 test), or
 * anything else. Each of the three when/if blocks adds at most one sentence: membership, then
 * Schengen, then currency.
 */
fun euLines(e: EuInfo): List<String> {
    val a = mutableListOf<String>()
    when {
        // "part" wins over any date, and a euLeft date only counts when eu holds no date.
        e.eu == "part" -> a += t("Gehört zur EU")
        e.eu.length == 10 -> a += t("EU-Mitglied seit {0}", euDate(e.eu))
        e.euLeft.length == 10 -> a += t("War bis {0} in der EU", euDate(e.euLeft))
        // The EEA sentence appears only for countries that are neither members nor former members.
        e.eea -> a += t("Nicht in der EU, aber im Europäischen Wirtschaftsraum (EWR)")
        else -> a += t("Nicht in der EU")
    }
    when {
        // With both dates, for example schengen "2024-03-31" and schengenFull "2025-01-01", one
        // sentence carries both. A schengenFull date without a schengen date is ignored.
        e.schengen == "part" -> a += t("Im Schengen-Raum")
        e.schengenFull.length == 10 && e.schengen.length == 10 ->
            a += t("Schengen seit {0} (Flug- und Seehäfen), voll seit {1}",
                euDate(e.schengen), euDate(e.schengenFull))
        e.schengen.length == 10 -> a += t("Schengen seit {0}", euDate(e.schengen))
        // Only member or partly member countries get an explicit "not in Schengen" line. Other
        // countries without a Schengen date get no Schengen line at all.
        e.eu.length == 10 || e.eu == "part" -> a += t("Nicht im Schengen-Raum")
    }
    if (e.euro == "part") {
    } else if (e.euroCash.length == 10 && e.euro.length == 10)
        // The cash date is shown only together with a euro date.
        a += t("Euro seit {0}, Bargeld seit {1}", euDate(e.euro), euDate(e.euroCash))
    else if (e.euro.length == 10) a += t("Euro seit {0}", euDate(e.euro))
    else if (e.eu.length == 10) a += t("Kein Euro, eigene Währung")
    return a
}

// EU & Schengen als kompakte Zeile; zu den Merkern der Stadt (cityNotes) kommen die des Landes.
fun MainActivity.euBlock(box: LinearLayout, e: EuInfo, cityNotes: List<String>) {
    // Top gravity keeps the flag and caption at the top when the sentence column wraps over
    // several lines.
    val r = hbox(); r.gravity = Gravity.TOP
    r.setPadding(dp(16), dp(5), dp(16), dp(5))
    r.addView(label("🇪🇺", 16f, p.text), lp(WRAP, WRAP, 0, 0, 10, 0))
    r.addView(label(t("EU & Schengen"), 13f, p.sub),
        LinearLayout.LayoutParams(dp(96), WRAP))
    val col = vbox()
    // One bold label per euLines sentence; the bullet notes follow, city codes before country
    // codes. Unknown codes are dropped because euNote returns "" for them.
    euLines(e).forEach { col.addView(label(it, 14f, p.text, true)) }
    // doppelte Merker (gleicher Code auf Stadt- und Landesebene) nur einmal zeigen
    ((cityNotes + e.notes).distinct()).mapNotNull { euNote(it).takeIf(String::isNotBlank) }
        .forEach { col.addView(label("• $it", 13f, p.text), lp(-1, WRAP, 0, 3, 0, 0)) }
    // Zero width with weight 1 gives the column all remaining row width, so long sentences wrap
    // instead of pushing the row wider.
    r.addView(col, LinearLayout.LayoutParams(0, WRAP, 1f))
    r.isClickable = true
    // Failures to start the viewer, such as no app handling the intent, are swallowed, so a tap
    // never crashes.
    r.setOnClickListener { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
        "https://european-union.europa.eu/principles-countries-history/eu-countries_en"))) } catch (_: Exception) {} }
    box.addView(r)
}

/**
 * Headings for each art. Unknown arts return "", but kundeCardSection only passes keys from
 * KUNDE_ARTEN.
 */
fun kundeTitel(art: String) = when (art) {
    "warnung" -> t("Reisewarnung des Auswärtigen Amts")
    "do" -> t("Das kommt gut an"); "dont" -> t("Lieber lassen")
    "gesetz" -> t("Gesetze, die überraschen"); "fakt" -> t("Schon gewusst?")
    else -> ""
}

// Dos & Don'ts als eine ein-/ausklappbare Karte: Ort und Land als Abschnitte, lokal zuerst, je Abschnitt nach Arten gruppiert
fun MainActivity.kundeCard(c: LinearLayout, co: Country, ci: City?) {
    // A null city, or a country without info, counts as an empty rule list.
    val stadtRegeln = ci?.kunde.orEmpty()
    val landRegeln = co.info?.kunde.orEmpty()
    // With no rules at either level, the card is not added at all.
    if (stadtRegeln.isEmpty() && landRegeln.isEmpty()) return
    // Defaults to open. One preference serves every country, so collapsing the card hides it
    // everywhere.
    val offen = prefs.getBoolean("kundeOpen", true)
    val v = card(20f)
    v.tag = "karte-kunde"
    v.setPadding(0, dp(6), 0, dp(8))
    val head = hbox()
    head.setPadding(dp(16), dp(8), dp(14), dp(6))
    head.isClickable = true
    // The listener captures offen from build time and writes its inverse. SharedPreferences
    // apply() updates the in-memory value at once, so the rebuild in show() already reads the new
    // state.
    head.setOnClickListener { prefs.edit().putBoolean("kundeOpen", !offen).apply(); show() }
    head.addView(label(t("🧭  Dos & Don'ts"), 15f, p.text, true),
        LinearLayout.LayoutParams(0, WRAP, 1f))
    // An up arrow marks the open card and a down arrow the closed one.
    head.addView(label(if (offen) "▴" else "▾", 15f, p.accent, true))
    v.addView(head)
    if (offen) {
        // Mit Stadtregeln: Stadt und Land je mit eigener Überschrift
        if (ci != null && stadtRegeln.isNotEmpty()) {
            // With city rules present, both levels get headings, and the city comes first. The
            // country section still disappears if landRegeln is empty, and a blank flag falls back
            // to a white flag.
            kundeCardSection(v, this, "📍 ${ci.name.uppercase(I18n.locale())}", stadtRegeln)
            kundeCardSection(v, this,
                "${co.flag.ifBlank { "🏳️" }} ${co.name.uppercase(I18n.locale())}", landRegeln)
        } else {
            // Nur Landesregeln: ohne Überschrift
            kundeCardSection(v, this, "", landRegeln)
        }
        // The source footnote is only shown while the card is open.
        v.addView(label(t("Antippen öffnet die Quelle. Eigene Zusammenfassung, Angaben ohne Gewähr."), 11f, p.sub),
            lp(-1, WRAP, 16, 8, 16, 0))
    }
    c.addView(v, lp(-1, WRAP, 14, 0, 14, 10))
}

// Ein Abschnitt (Stadt oder Land): optionale Überschrift, darunter die Regeln nach Arten gruppiert
private fun kundeCardSection(v: LinearLayout, a: MainActivity, sub: String, regeln: List<KundeItem>) {
    // An empty list adds nothing, not even its heading.
    if (regeln.isEmpty()) return
    if (sub.isNotBlank()) v.addView(a.label(sub, 12f, a.p.sub, true), a.lp(-1, WRAP, 16, 6, 16, 2))
    // Iterating KUNDE_ARTEN fixes the order, warnings first. Items whose art is not listed there
    // are never shown.
    KUNDE_ARTEN.forEach { (art, emoji) ->
        val items = regeln.filter { it.art == art }
        // Arts without items get no heading.
        if (items.isEmpty()) return@forEach
        v.addView(a.label(kundeTitel(art), 13f, a.p.sub), a.lp(-1, WRAP, 16, 6, 16, 0))
        items.forEach { k ->
            val row = a.hbox(); row.gravity = Gravity.TOP
            row.setPadding(a.dp(16), a.dp(4), a.dp(16), a.dp(4))
            row.addView(a.label(emoji, 15f, a.p.text), a.lp(WRAP, WRAP, 0, 0, 10, 0))
            // Text in der App-Sprache aus KundeTexte; ohne Übersetzung bleibt der Satz aus dem JSON
            row.addView(a.label(KundeTexte.tr(a, k.text), 14f, a.p.text),
                LinearLayout.LayoutParams(0, WRAP, 1f))
            row.isClickable = true
            // Only https sources open on tap; any other src leaves the row inert, and launch
            // errors are swallowed.
            row.setOnClickListener { if (k.src.startsWith("https://")) try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(k.src))) } catch (_: Exception) {} }
            v.addView(row)
        }
    }
}
