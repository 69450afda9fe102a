/*
 * Adds a collapsible travel-facts card to the given layout, or nothing when the country has no
 * info. The open state is read once from the preference "infoOpen" (default true), and tapping the
 * header writes the inverted value and calls show(). When the card is open, each fact becomes an
 * icon/name/value row, followed by EU data, upcoming holidays and a tappable source line.
 */
package uk.brivoto.reiseapps

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

/** Einklappbare Reise-Infos zum Land/Ort (Notruf, Stecker, Währung …). Standard ein,
 *  jedes Feld ohne Daten entfällt. Zustand „infoOpen" in den SharedPrefs. */
internal fun MainActivity.countryInfoCard(c: LinearLayout, co: Country) {
    val inf = co.info ?: return
    val open = prefs.getBoolean("infoOpen", true)
    val card = card(this, 20f)
    card.tag = "karte-info"
    card.setPadding(0, dp(6), 0, dp(8))
    val head = hbox(this).apply {
        setPadding(dp(16), dp(8), dp(14), dp(6)); isClickable = true
        // The toggle inverts the value captured when the card was built, so the header always
        // writes the opposite of the state it currently shows.
        setOnClickListener { prefs.edit().putBoolean("infoOpen", !open).apply(); show() }
    }
    head.addView(label(t("ℹ️  Gut zu wissen"), 15f, p.text, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    // Zugeklappt: die erste Notrufnummer in der Kopfzeile.
    if (!open && inf.emergency.isNotEmpty()) {
        head.addView(label("🚨 ${inf.emergency.first()}", 13f, p.sub, true),
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, r = 8))
    }
    head.addView(label(if (open) "▴" else "▾", 15f, p.accent, true))
    card.addView(head)

    if (open) {
        fun line(icon: String, name: String, value: String) {
            // A blank value produces no row, which is how each missing field drops out of the
            // card.
            if (value.isBlank()) return
            card.addView(hbox(this).apply {
                gravity = Gravity.TOP; setPadding(dp(16), dp(5), dp(16), dp(5))
                addView(label(icon, 16f, p.text), lp(ViewGroup.LayoutParams.WRAP_CONTENT, r = 10))
                addView(label(name, 13f, p.sub), LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(label(value, 14f, p.text, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
        line("🚨", t("Notruf"), inf.emergency.joinToString(", "))
        // Plug types and voltage are joined with " · ", and the frequency is only appended to the
        // voltage part. For example, voltage [230, 110] and hz [50, 60] give "230/110 V · 50/60
        // Hz", while a frequency without any voltage is dropped.
        val socket = listOfNotNull(
            inf.plugs.takeIf { it.isNotEmpty() }?.let { t("Typ {0}", it.joinToString(", ")) },
            inf.voltage.takeIf { it.isNotEmpty() }?.let { v -> v.joinToString("/") + " V" + (inf.hz.takeIf { it.isNotEmpty() }?.let { " · " + it.joinToString("/") + " Hz" } ?: "") }
        ).joinToString(" · ")
        line("🔌", t("Steckdose"), socket)
        // Each currency pair is (code, name), so ("EUR", "Euro") shows as "Euro (EUR)" and a blank
        // name leaves just the code.
        line("💶", t("Währung"), inf.currency.joinToString(", ") { (code, name) -> if (name.isNotBlank()) "$name ($code)" else code })
        // Any other drive value yields an empty string and therefore no row.
        line("🚗", t("Verkehr"), when (inf.drive) { "links" -> t("Linksverkehr"); "rechts" -> t("Rechtsverkehr"); else -> "" })
        line("📞", t("Vorwahl"), inf.calling.joinToString(", "))
        line("💁", t("Trinkgeld"), inf.tip)
        // EU-Block des Landes, mit den EU-Angaben des gewählten Orts (falls vorhanden).
        inf.eu?.let { euBlock(card, it, city?.eu ?: emptyList()) }
        // Kommende Feiertage (höchstens vier, ohne regionale) – nur wenn es welche gibt.
        val up = HolidayUtil.today()
        // Keeps non-regional holidays dated today or later, then takes the first four in the
        // list's stored order.
        val nextH = inf.holidays.filter { it.date >= up && !it.regional }.take(4)
        if (nextH.isNotEmpty()) {
            card.addView(hbox(this).apply {
                setPadding(dp(16), dp(8), dp(16), dp(2))
                addView(label("🎉", 16f, p.text), lp(ViewGroup.LayoutParams.WRAP_CONTENT, r = 10))
                addView(label(t("Nächste Feiertage"), 13f, p.sub))
            })
            holidayLines(card, nextH)
        }
        // Quellenzeile, antippbar.
        val meta = label(
            buildString {
                // Wikidata is always credited, and the tip, EU and holiday credits are added only
                // when that data is present.
                append(if (inf.tip.isNotBlank()) t("Quelle: Wikidata (CC0), Trinkgeld: Wikipedia (CC BY-SA). Angaben ohne Gewähr.") else t("Quelle: Wikidata (CC0). Angaben ohne Gewähr."))
                if (inf.eu != null) append(" ").append(t("EU: european-union.europa.eu."))
                if (inf.holidays.isNotEmpty()) append(" ").append(t("Feiertage: date.nager.at."))
            }, 11f, p.sub)
        meta.setPadding(dp(16), dp(6), dp(16), 0); meta.isClickable = true
        // Opens the tip source, falling back to the Wikidata home page when it is blank.
        meta.setOnClickListener { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(inf.tipSrc.ifBlank { "https://www.wikidata.org" }))) } catch (e: Exception) {} }
        card.addView(meta)
    }
    c.addView(card, lp(l = 14, r = 14, b = 10))
}
