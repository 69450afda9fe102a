/*
 * Holds the date logic for Pride entries, which store dates as "yyyy-MM-dd" strings and compare
 * them as plain strings. sortKey gives each entry one comparable date, and upcoming uses it to
 * drop finished entries and order the rest. occurs, occursIn and startsOn test entries against
 * single days or windows built by day and range. The label functions turn the same fields into
 * localized text through I18n.locale() and t.
 */
package uk.brivoto.reiseapps

import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Termin-Logik der Pride-App. */
object PrideUtil {
    /** Bekannte Fest-Kategorien. */
    val FEST_KATS = listOf("xmas", "nye", "carn", "party", "circuit", "bear", "fetish", "lesbian", "ski")

    /**
     * Malformed text yields null instead of an exception, so callers can skip the entry or fall
     * back.
     */
    private fun parse(d: String): Date? = try { SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(d) } catch (_: Exception) { null }

    /** Datum für die Sortierung. Termine ohne Datum bekommen den 15. ihres Monats;
     *  ins Folgejahr rutschen sie, wenn sie dieses Jahr schon stattfanden oder
     *  der Monat dieses Jahr schon vorbei ist. */
    fun sortKey(p: Pride): String {
        // For entries with a day list, the key is the first listed day on or after today, or the
        // last listed day once all have passed.
        if (p.days.isNotEmpty()) {
            val t = HolidayUtil.today()
            return p.days.firstOrNull { it >= t } ?: p.days.last()
        }
        if (p.start.isNotEmpty()) return p.start
        val now = Calendar.getInstance()
        val y = now.get(Calendar.YEAR); val m = now.get(Calendar.MONTH) + 1
        val lastY = p.last.take(4).toIntOrNull() ?: 0
        // Example: in June 2024 with month 8, a last value of "2023…" gives 2024-08-15, while
        // "2024…" gives 2025-08-15. If last is empty it counts as year 0, so only a past month
        // pushes the entry into the next year.
        val year = if (lastY < y && p.month >= m) y else y + 1
        return String.format(Locale.ROOT, "%04d-%02d-15", year, p.month)
    }

    /** Kommende Termine, dem Datum nach sortiert. */
    fun upcoming(all: List<Pride>): List<Pride> {
        val t = HolidayUtil.today()
        // Undated entries always stay in the list; dated ones stay while their end, or their start
        // if there is no end, is today or later.
        return all.filter { it.start.isEmpty() || (if (it.end.isNotEmpty()) it.end else it.start) >= t }
            .sortedBy { sortKey(it) }
    }

    fun day(n: Int): String {
        val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, n)
        return SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.time)
    }
    fun occurs(p: Pride, d: String): Boolean {
        if (p.start.isEmpty()) return false
        // A day list takes precedence over the start–end span, and entries without a start never
        // match.
        if (p.days.isNotEmpty()) return d in p.days
        return p.start <= d && (if (p.end.isNotEmpty()) p.end else p.start) >= d
    }
    fun occursIn(p: Pride, from: String, to: String): Boolean {
        if (p.start.isEmpty()) return false
        if (p.days.isNotEmpty()) return p.days.any { it >= from && it <= to }
        // This is an overlap test: the span counts if it begins by the window's end and ends on or
        // after the window's start.
        return p.start <= to && (if (p.end.isNotEmpty()) p.end else p.start) >= from
    }
    fun startsOn(p: Pride, d: String) = if (p.days.isNotEmpty()) d in p.days else p.start == d
    /** 0 = ohne Zeitraum (null); -1 nur heute; -2 dieses Wochenende; sonst heute+N Tage. */
    fun range(zeit: Int): Pair<String, String>? = when {
        zeit == 0 -> null
        zeit == -1 -> day(0) to day(0)
        zeit == -2 -> {
            // Freitag bis Sonntag; am Samstag/Sonntag ab heute
            val dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)   // So=1, Mo=2 … Sa=7
            // Example: on Wednesday (4) the window runs from today+2 to today+4; on Saturday it
            // runs from today to today+1; on Sunday it is just today.
            val daysToFriday = if (dow != Calendar.SUNDAY && dow != Calendar.SATURDAY) 6 - dow else 0
            val daysToSunday = if (dow != Calendar.SUNDAY) 8 - dow else 0
            day(daysToFriday) to day(daysToSunday)
        }
        else -> day(0) to day(zeit)
    }

    fun badge(p: Pride): String = when {
        // "Läuft gerade" appears only for multi-day spans; day lists and single days get "Heute".
        occurs(p, day(0)) -> "\uD83D\uDFE2 " + t(if (p.days.isEmpty() && p.end.isNotEmpty() && p.end != p.start) "Läuft gerade" else "Heute")
        occurs(p, day(1)) -> "\uD83D\uDD1C " + t("Morgen")
        else -> ""
    }

    /** Termin-Zeile bei Daten-Events. */
    fun daysText(p: Pride, max: Int): String {
        val fmt = SimpleDateFormat(DateFormat.getBestDateTimePattern(I18n.locale(), "EEEdMMM"), I18n.locale())
        val upcomingDays = p.days.filter { it >= day(0) }
        val labels = upcomingDays.take(max).mapNotNull { parse(it)?.let(fmt::format) }.toMutableList()
        // Example: with 6 upcoming days and max 4, the line shows four dates followed by the "+2"
        // text.
        if (upcomingDays.size > max) labels.add(t("+{0} weitere", upcomingDays.size - max))
        return labels.joinToString(" · ")
    }

    /** Wann/Wie-Zeile für Listen und Karten. */
    fun whenLabel(p: Pride): String {
        if (p.start.isEmpty()) {
            // Undated entries show the month and year from sortKey.
            val d = parse(sortKey(p)) ?: return ""
            return t("voraussichtlich {0}, Termin noch offen", SimpleDateFormat("LLLL yyyy", I18n.locale()).format(d))
        }
        if (p.days.isNotEmpty()) return daysText(p, 4)
        val s = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, I18n.locale())
        // A start that cannot be parsed is shown as the raw string.
        val sd = parse(p.start) ?: return p.start
        val ed = if (p.end.isNotEmpty() && p.end != p.start) parse(p.end) else null
        return if (ed == null) SimpleDateFormat("EE", I18n.locale()).format(sd) + ", " + s.format(sd)
        else s.format(sd) + " – " + s.format(ed)
    }

    fun isFest(p: Pride) = p.type == "fest"
    /**
     * An art of "fest" selects type "fest"; any other art selects every entry that is not a fest.
     */
    fun isKind(p: Pride, art: String) = (art == "fest") == isFest(p)

    fun katName(k: String): String = when (k) {
        "xmas" -> t("Weihnachtsmarkt"); "nye" -> t("Silvester"); "carn" -> t("Karneval")
        "party" -> t("Party"); "circuit" -> t("Circuit-Party"); "bear" -> t("Bear Week")
        "fetish" -> t("Fetisch & Leder"); "lesbian" -> t("Lesben-Festival"); "ski" -> t("Ski-Woche")
        else -> k
    }

    /** Label eines Festes je nach Kategorie. */
    fun festLabel(p: Pride): String = when {
        p.cat == "xmas" -> "\uD83C\uDF84 " + t("Weihnachtsmarkt")
        p.cat == "nye" -> "\uD83C\uDF86 " + t("Silvester")
        p.cat == "carn" -> "\uD83C\uDFAD " + t("Karneval")
        else -> {
            // Categories outside FEST_KATS give the plain festival label with no suffix.
            val kat = if (p.cat in FEST_KATS) katName(p.cat) else ""
            "\uD83C\uDF89 " + t("Festival") + (if (kat.isEmpty()) "" else " · $kat")
        }
    }

    /** Sortierung für einen Ort-Screen: bei bekannter Stadt deren Events zuerst. */
    fun forPlace(all: List<Pride>, country: Country?, city: City?): List<Pride> {
        val up = upcoming(all)
        if (country == null) return up
        val inLand = up.filter { it.cc == country.code }
        if (city == null) return inLand
        // Entries whose lc equals the city name come first, then the rest of the country, each
        // group keeping upcoming's date order.
        return inLand.filter { it.lc == city.name } + inLand.filter { it.lc != city.name }
    }
}
