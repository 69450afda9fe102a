package uk.brivoto.reiseapps

import java.util.Locale

// Feiertage ohne Kopplung an die UI-Schicht: "Hat das Land heute einen
// (landesweiten) Feiertag?"; Labels/Namen für die geteilte Anzeige.
object HolidayUtil {
    /**
     * Calendar.MONTH is zero-based, hence +1. Locale.ROOT keeps ASCII digits so the string equals
     * stored "yyyy-MM-dd" dates.
     */
    private fun iso(c: java.util.Calendar) = String.format(Locale.ROOT, "%04d-%02d-%02d",
        c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH)+1, c.get(java.util.Calendar.DAY_OF_MONTH))
    fun isHoliday(co: Country?, now: java.util.Calendar): Boolean {
        // Only nationwide holidays count. A null country or missing info gives false.
        val d = iso(now); return co?.info?.holidays?.any { it.date==d && !it.regional } == true
    }
    fun today(): String = iso(java.util.Calendar.getInstance())
    // Datum hübsch, z. B. "Do., 1.1." (in der aktiven Sprache); bei Fehlern unverändert
    fun label(date: String): String = try {
        val parsed = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date)
        java.text.SimpleDateFormat("EE, d.M.", I18n.locale()).format(parsed!!)
    } catch (e: Exception) { date }
    // Feiertagsname: außerhalb von Deutsch der englische Name, sonst lokal + englische Übersetzung in Klammern.
    fun name(h: Holiday): String = if (h.en.isNotBlank() && h.en != h.name && I18n.lang() != "de" && I18n.lang() != "")
        h.en else if (h.en.isNotBlank() && h.en != h.name) "${h.name} (${h.en})" else h.name
}
