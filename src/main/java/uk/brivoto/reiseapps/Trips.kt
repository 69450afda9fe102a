/*
 * Keeps an in-memory list of trips that is read once from a JSON file in the app's files directory
 * and rewritten whole on every change. load has to run before all, get or count, which only read
 * the list, while add, remove, touch, replaceAll and import_ save straight after changing it.
 * fromJson and toJson map between Trip and JSON objects; import_ uses them to merge by id, keeping
 * whichever copy has the higher updated stamp. The date helpers treat dates as yyyy-MM-dd strings
 * in the default time zone and turn them into day counts, calendars and short display text.
 */
package uk.brivoto.reiseapps

import android.content.Context
import android.text.format.DateFormat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trips store — dated trips to a destination. Persisted to files/trips.json.
 */
object Trips {
    private const val FILE = "trips.json"
    private val list = ArrayList<Trip>()
    private var loaded = false

    @Synchronized
    fun load(ctx: Context) {
        if (loaded) return
        // The flag is set before the file is read, so a missing or unreadable file is not tried
        // again and the list stays empty until a save writes a new file.
        loaded = true
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return
        try {
            val arr = JSONObject(f.readText()).optJSONArray("trips") ?: JSONArray()
            // A non-object entry is skipped; the other trips are still read.
            for (i in 0 until arr.length()) fromJson(arr.optJSONObject(i) ?: continue)?.let { list.add(it) }
        } catch (_: Exception) {
            // Keep a copy of an unreadable file, since the next save replaces it.
            try { f.copyTo(File(ctx.filesDir, "$FILE.bak"), overwrite = true) } catch (_: Exception) {}
        }
    }

    fun fromJson(o: JSONObject): Trip? {
        // A blank code drops the whole entry, and callers skip the null.
        val code = o.optString("code"); if (code.isBlank()) return null
        val done = LinkedHashSet<String>()
        o.optJSONArray("done")?.let { a -> for (j in 0 until a.length()) done.add(a.getString(j)) }
        val items = ArrayList<PackItem>()
        o.optJSONArray("items")?.let { a ->
            for (j in 0 until a.length()) {
                val item = a.optJSONObject(j) ?: continue
                val text = item.optString("text").trim()
                if (text.isNotEmpty()) items.add(PackItem(text, item.optBoolean("done", false)))
            }
        }
        return Trip(
            id = o.optString("id").ifBlank { newId() },
            code = code,
            city = o.optString("city").takeIf { it.isNotBlank() },
            start = o.optString("start", ""),
            end = o.optString("end", ""),
            done = done,
            allApps = o.optBoolean("allApps", false),
            reminded = o.optString("reminded", ""),
            updated = o.optLong("updated", 0L),
            items = items,
        )
    }

    fun toJson(t: Trip): JSONObject = JSONObject().apply {
        put("id", t.id); put("code", t.code)
        t.city?.let { put("city", it) }
        put("start", t.start); put("end", t.end)
        put("done", JSONArray(t.done.toList()))
        put("allApps", t.allApps)
        put("reminded", t.reminded)
        put("updated", t.updated)
        // The items key is written only when there are items, and fromJson reads a missing array
        // as an empty list, so the round trip keeps the same data.
        if (t.items.isNotEmpty()) put("items", JSONArray().also { arr ->
            t.items.forEach { arr.put(JSONObject().put("text", it.text).put("done", it.done)) } })
    }

    @Synchronized
    fun exportArray(): JSONArray = JSONArray().also { arr -> list.forEach { arr.put(toJson(it)) } }

    @Synchronized
    fun save(ctx: Context) {
        val obj = JSONObject().apply { put("trips", exportArray()) }
        File(ctx.filesDir, FILE).writeText(obj.toString(1))
    }

    @Synchronized
    fun all(): List<Trip> = list.sortedWith(compareBy({ it.isPast }, { it.start.isBlank() }, { it.start }, { it.updated }))

    @Synchronized
    fun get(id: String): Trip? = list.find { it.id == id }

    @Synchronized
    fun add(ctx: Context, t: Trip) { list.add(t); save(ctx) }

    @Synchronized
    fun remove(ctx: Context, id: String) { list.removeAll { it.id == id }; save(ctx) }

    @Synchronized
    fun touch(ctx: Context, t: Trip) { t.updated = System.currentTimeMillis(); save(ctx) }

    @Synchronized
    fun count(): Int = list.size

    @Synchronized
    fun replaceAll(ctx: Context, l: List<Trip>) { list.clear(); list.addAll(l); save(ctx) }

    /** Merge trips from an imported JSON array; existing ids keep their newer version. Returns added count. */
    @Synchronized
    fun import_(ctx: Context, arr: JSONArray?): Int {
        if (arr == null) return 0
        var added = 0
        for (i in 0 until arr.length()) {
            val t = fromJson(arr.optJSONObject(i) ?: continue) ?: continue
            val ex = list.find { it.id == t.id }
            // An existing trip is replaced only when the imported one is strictly newer; equal
            // stamps keep the local copy and do not count as added.
            if (ex == null) { list.add(t); added++ }
            else if (t.updated > ex.updated) { list.remove(ex); list.add(t) }
        }
        save(ctx)
        return added
    }

    /**
     * Millisecond time in base 36 plus a random number from 1000 to 9999, so two ids made in the
     * same millisecond differ unless the random parts match.
     */
    fun newId(): String = System.currentTimeMillis().toString(36) + (1000..9999).random()

    // --- dates (always YYYY-MM-DD, local zone) ---

    private fun fmt(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
        timeZone = TimeZone.getDefault()
    }

    /**
     * m is zero-based as in Calendar, so m = 0 with d = 5 gives the parts "01" and "05".
     */
    fun dateString(y: Int, m: Int, d: Int): String =
        "%04d-%02d-%02d".format(Locale.ROOT, y, m + 1, d)

    fun today(): String = fmt().format(Date())

    /** Whole days from today to the given date (negative = past); null for a blank/bad date. */
    fun daysBetweenToday(day: String): Int? {
        if (day.isBlank()) return null
        return try {
            val a = fmt().parse(today())!!.time
            val b = fmt().parse(day)!!.time
            // Both dates parse to local midnight, and rounding absorbs a 23- or 25-hour day at a
            // daylight-saving change: 169 hours are 7.04 days, which rounds to 7.
            Math.round((b - a) / 86_400_000.0).toInt()
        } catch (_: Exception) { null }
    }

    /** A Calendar set to the given date (or today when blank). */
    fun calendarOf(day: String): Calendar {
        val c = Calendar.getInstance()
        try {
            // A bad date leaves the calendar at the current time.
            if (day.isNotBlank()) c.time = fmt().parse(day)!!
        } catch (_: Exception) {}
        return c
    }

    /** "14 Aug" within the current year / "14 Aug 2026" otherwise. */
    fun shortDate(day: String): String {
        val p = day.split("-")
        if (p.size != 3) return day
        val year = today().take(4)
        // German uses the plain 15.2. / 15.2.2026 style.
        if (I18n.lang() != "de")
            try {
                val pattern = DateFormat.getBestDateTimePattern(
                    I18n.locale(), if (p[0] == year) "dMMM" else "dMMMyyyy")
                return SimpleDateFormat(pattern, I18n.locale()).format(fmt().parse(day)!!)
            } catch (_: Exception) {}
        // Leading zeros are stripped, so the month "03" and the day "08" give "8.3." in the
        // current year, or "8.3." followed by the year otherwise.
        return p[2].trimStart('0') + "." + p[1].trimStart('0') + "." +
            (if (p[0] == year) "" else p[0])
    }

    /** Date range plus a relative day hint for a trip row. */
    fun whenText(t: Trip): String {
        if (t.start.isBlank()) return t("ohne Datum")
        // An end equal to the start is shown as a single date.
        val range = if (t.end.isNotBlank() && t.end != t.start)
            t("{0} bis {1}", shortDate(t.start), shortDate(t.end)) else shortDate(t.start)
        val due = t.daysUntil() ?: return range
        // isPast is checked first; a negative count on a trip that is not past falls through to
        // "unterwegs".
        val tail = when {
            t.isPast -> t("vorbei")
            due > 1 -> t("in {0} Tagen", due)
            due == 1 -> t("morgen")
            due == 0 -> t("heute")
            else -> t("unterwegs")
        }
        return "$range · $tail"
    }
}
