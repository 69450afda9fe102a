package uk.brivoto.reiseapps

import android.widget.LinearLayout

// Eine Liste von Feiertagen als Zeilen (Datum · Name) in eine Box hängen.
fun MainActivity.holidayLines(box: LinearLayout, list: List<Holiday>) {
    list.forEach { h -> box.addView(hbox(this).apply { setPadding(dp(16),dp(3),dp(16),dp(3)) }.also { r ->
        r.addView(label(this, HolidayUtil.label(h.date), 13f, p.sub, true), LinearLayout.LayoutParams(dp(96), -2))
        r.addView(label(this, HolidayUtil.name(h) + if (h.regional) "  · "+t("nur regional") else "", 14f, p.text), LinearLayout.LayoutParams(0,-2,1f))
    })}
}

// Karte „🎉 Feiertage während der Reise“ für die Reiseplanung: alle Feiertage im Reisezeitraum
// (ohne Enddatum = Feiertage am Starttag). Leere Liste → Hinweis statt stiller Lücke.
fun MainActivity.tripHolidays(c: LinearLayout, tr: Trip, co: Country) {
    // Without holiday data or a start date, no card is shown at all. A range with no hits still
    // shows the hint.
    val all = co.info?.holidays ?: return
    if (all.isEmpty() || tr.start.isBlank()) return
    // With no end date, the range is the start day alone.
    val last = tr.end.ifBlank { tr.start }
    // Zero-padded ISO dates sort lexicographically in date order, so this is an inclusive range.
    // Example: start "2024-12-24", end "2024-12-26" includes both ends.
    val hit = all.filter { it.date >= tr.start && it.date <= last }
    val box = card(this, 20f).apply { setPadding(0,dp(10),0,dp(10)) }
    box.addView(label(this, t("🎉 Feiertage während der Reise"), 15f, p.text, true), lp(this, l = 16, r = 16, b = 4))
    if (hit.isEmpty()) box.addView(label(this, t("Keine gesetzlichen Feiertage in diesem Zeitraum."), 13f, p.sub), lp(this, l = 16, r = 16))
    else {
        holidayLines(box, hit)
        box.addView(label(this, t("An Feiertagen haben Geschäfte und Behörden oft zu, Bus und Bahn fahren seltener."), 12f, p.sub), lp(this, l = 16, t = 6, r = 16))
    }
    box.addView(label(this, t("Quelle: date.nager.at, ohne Gewähr"), 11f, p.sub), lp(this, l = 16, t = 6, r = 16))
    c.addView(box, lp(this, l = 14, r = 14, b = 10))
}
