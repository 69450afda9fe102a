package uk.brivoto.reiseapps

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

/**
 * Mini-Parser für Öffnungszeiten-Strings (Teil der OSM-Spezifikation): "24/7", blanke
 * Uhrzeit-Bereiche jeden Tag ("20:00-04:00"), Tagesgruppen mit Bereichen ("Fr,Sa 22:00-05:00")
 * und Wochentag-Bereiche ("Mo-Th 17:00-01:00"); Teile in Anführungszeichen werden ignoriert.
 * Über Mitternacht hinaus reichende Bereiche enden bei einem Wert über 1440 Minuten.
 */
object OpeningHours {
    private const val D = "(?:Mo|Tu|We|Th|Fr|Sa|Su|PH|SH)"
    private val DAYS = listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su")
    private val DAYSEL = Regex("^$D(?:-$D)?(?:,$D(?:-$D)?)*$")
    private val TIME = Regex("^(\\d{1,2}):(\\d{2})$")

    enum class State { OPEN, CLOSED, UNKNOWN }
    data class Result(val state: State, val text: String)

    /** Kurzname eines Wochentags (0=Mo … 6=So) in der Gerätesprache. */
    private fun dayName(d: Int): String = java.text.DateFormatSymbols.getInstance(I18n.locale())
        .shortWeekdays[(d + 1) % 7 + 1].trimEnd('.') // shortWeekdays: 1=So … 7=Sa

    /**
     * Tag (0=Mo … 6=So) → Minutenbereiche [von, bis, offen] (bis > 1440 = über Mitternacht,
     * offen = 1 bei offenem Ende); null bei nicht unterstützter Syntax.
     */
    fun parse(raw: String, holidayDow: Int = -1): List<List<IntArray>>? {
        /**
         * "||" fallback rules are treated like ";", so they simply apply in sequence.
         */
        val s = raw.trim().replace("||", ";")
        if (s.isEmpty()) return null
        if (s == "24/7") return List(7) { listOf(intArrayOf(0, 1440)) }
        val days = MutableList(7) { emptyList<IntArray>() }
        /**
         * Each part replaces the ranges of the days it selects, so later parts override earlier
         * ones. For example, "Mo-Fr 09:00-18:00; Fr 10:00-14:00" leaves Friday at 10:00-14:00.
         */
        for (part in s.split(";")) {
            val p = part.replace(Regex("\"[^\"]*\""), "").trim()
            if (p.isEmpty()) continue // reiner Anführungstext
            // Anything after a leading "24/7" in the same part is ignored.
            if (p.startsWith("24/7")) { for (i in 0..6) days[i] = listOf(intArrayOf(0, 1440)); continue }
            val sp = p.indexOf(' ')
            val daySel = if (sp < 0) p else p.substring(0, sp)
            var isDaySel = false
            val sel = if (DAYSEL.matches(daySel)) {
                isDaySel = true
                val set = HashSet<Int>()
                for (g in daySel.split(",")) {
                    if (g == "SH") continue // Schulferien: für uns keine Bedingung
                    if (g == "PH") {        // Feiertag: nur mit holidayDow belegt
                        if (holidayDow >= 0) set.add(holidayDow)
                        continue
                    }
                    val ends = g.split("-")
                    val from = DAYS.indexOf(ends[0])
                    val to = if (ends.size > 1) DAYS.indexOf(ends[1]) else from
                    if (from < 0 || to < 0 || ends.size > 2) return null
                    var i = from
                    // Day ranges wrap past Sunday, so "Sa-Mo" selects 5, 6 and 0.
                    while (true) { set.add(i); if (i == to) break; i = (i + 1) % 7 }
                }
                if (set.isEmpty()) continue // kein Tag betroffen (nur SH bzw. PH ohne Feiertag)
                set
            } else null
            // Without a day selector, the whole part is time text and applies to every day.
            val rest = if (isDaySel) (if (sp < 0) "" else p.substring(sp + 1).trim()) else p
            // Any other leading word, such as a month name, makes the whole string unsupported.
            if (rest.isNotEmpty() && rest[0].isLetter() && !rest.startsWith("off") && !rest.startsWith("closed")) return null
            val target = sel ?: (0..6).toSet()
            // A day selector with no times means open all day.
            if (rest.isEmpty()) { for (t in target) days[t] = listOf(intArrayOf(0, 1440)); continue }
            if (rest.startsWith("off") || rest.startsWith("closed")) { for (t in target) days[t] = emptyList(); continue }
            val ranges = ArrayList<IntArray>()
            for (seg in rest.split(",")) {
                val m = seg.trim(); if (m.isEmpty()) continue
                // OSM "08:00+": öffnet 08:00 mit offenem Ende
                val open = m.endsWith("+")
                val body = if (open) m.dropLast(1) else m
                val times = body.split("-")
                val from = minutes(times[0]) ?: return null
                val to = when {
                    times.size == 2 -> minutes(times[1]) ?: return null
                    open && times.size == 1 -> 27 * 60 // = bis 03:00 des Folgetags
                    else -> return null
                }
                if (times.size > 2) return null
                // An end that is not after the start moves to the next day. "22:00-05:00" gives
                // [1320, 1740], and "00:00-00:00" gives [0, 1440].
                ranges.add(intArrayOf(from, if (to <= from) to + 1440 else to, if (open) 1 else 0))
            }
            for (t in target) days[t] = ranges
        }
        return days
    }

    private fun minutes(t: String): Int? {
        val m = TIME.find(t.trim()) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        // Hours up to 48 are accepted, so an end like "26:00" (1560) is taken as written.
        if (h > 48 || min > 59) return null
        return h * 60 + min
    }

    /**
     * The value is normalised into 0..1439, even for negative input, so 1740 prints "05:00".
     */
    private fun hhmm(min: Int) = "%02d:%02d".format(Locale.GERMAN, (min % 1440 + 1440) % 1440 / 60, (min % 1440 + 1440) % 1440 % 60)

    /** Zustand am [now] (Standard: jetzt), erkennt bereits begonnene Mitternachtsbereiche.
     *  [holiday]: der heutige Tag ist Feiertag → "PH"-Regeln gelten für heute. */
    fun state(raw: String, now: Calendar = Calendar.getInstance(), holiday: Boolean = false): Result {
        // Calendar counts Sunday=1 … Saturday=7. Monday (2) gives 0 and Sunday (1) gives 6.
        val today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 // → 0=Mo … 6=So
        // Blank input, unsupported syntax and parser exceptions all give UNKNOWN with empty text.
        val days = (if (raw.isBlank()) null else try { parse(raw, if (holiday) today else -1) } catch (_: Exception) { null }) ?: return Result(State.UNKNOWN, "")
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val yesterday = (today + 6) % 7
        // gerade offen?
        days[today].firstOrNull { nowMin >= it[0] && nowMin < it[1] }
            ?.let { return Result(State.OPEN, stateUntil(it)) }
        // Yesterday's ranges are compared one day later. At 02:00 (120), the range [1320, 1740]
        // covers 1560.
        days[yesterday].firstOrNull { nowMin + 1440 >= it[0] && nowMin + 1440 < it[1] }
            ?.let { return Result(State.OPEN, stateUntil(it)) }
        // nächster Beginn (heute ab jetzt, sonst Folgetag …)
        for (off in 0..7) {
            val d = (today + off) % 7
            // For today, only starts after now count. off = 7 is today next week, where any start
            // counts.
            val nextOpen = days[d].map { it[0] }.filter { if (off > 0) true else it > nowMin }.minOrNull() ?: continue
            val text = when (off) {
                0 -> t("öffnet {0}", hhmm(nextOpen))
                1 -> t("öffnet morgen {0}", hhmm(nextOpen))
                else -> t("öffnet {0} {1}", dayName(d), hhmm(nextOpen))
            }
            return Result(State.CLOSED, text)
        }
        return Result(State.CLOSED, "")
    }

    private fun stateUntil(range: IntArray): String {
        // "24/7" ranges have only two elements, hence the size check.
        if (range.size > 2 && range[2] == 1) return t("Ende offen")
        val to = range[1]
        val from = range[0]
        // A span of a full day or more, such as [0, 1440], has no closing time to show.
        if (to - from >= 1440) return t("rund um die Uhr")
        return t("bis {0}", hhmm(to))
    }
}
