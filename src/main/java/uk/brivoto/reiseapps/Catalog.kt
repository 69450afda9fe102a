/*
 * Builds app lists for a country, city or trip from a Dataset. entriesFor merges city, country and
 * worldwide entries, deduplicated by UserData.keyOf, and then drops hidden categories. tripEntries
 * narrows that list for a Trip, and isDone checks entries against installed packages and done
 * keys.
 */
package uk.brivoto.reiseapps

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

/**
 * Katalog-Logik: Einstellungen, Ortslisten, installierte Pakete
 * und Erledigt-Status.
 */
object Catalog {
    const val PREFS = "app"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hiddenCats(prefs: SharedPreferences): Set<String> {
        // A stored set wins even when it is empty, so once a choice is saved the default below no
        // longer applies.
        if (prefs.contains("hiddenCats"))
            return prefs.getStringSet("hiddenCats", emptySet()) ?: emptySet()
        // Erststart: LGBTQ-Apps standardmäßig ausgeblendet.
        return setOf("lgbtq")
    }

    /**
     * Entries with use "no" fall under "restricted", so hiding that category hides all of them.
     */
    fun catOf(a: AppEntry): String = if (a.use == "no") "restricted" else a.cat
    fun important(a: AppEntry) = a.use != "no" && (a.ess || a.mine || a.cat == "entry")

    /** Ortsliste: Stadt gewinnt Dopplung, weltweite Apps nur, wenn sie für das Land gelten. */
    fun entriesFor(
        data: Dataset, co: Country?, ci: City?, hidden: Set<String>
    ): Pair<List<Pair<AppEntry, Boolean>>, Set<String>> {
        val seen = HashSet<String>()
        val out = ArrayList<Pair<AppEntry, Boolean>>()
        // City entries go first and are flagged true, so a city entry beats the same key at a
        // lower level.
        ci?.apps?.forEach { if (seen.add(UserData.keyOf(it))) out.add(it to true) }
        co?.apps?.forEach { if (seen.add(UserData.keyOf(it))) out.add(it to false) }
        val fromGlobal = HashSet<String>()
        // An entry passes if its where is "all" or it lists this country code.
        if (co != null && co.code != "WW" && co.code != "ALL") {
            data.countries.firstOrNull { it.code == "WW" }?.apps?.forEach { a ->
                val passes = a.where == "all" || a.countries.contains(co.code)
                val key = UserData.keyOf(a)
                if (passes && seen.add(key)) { out.add(a to false); fromGlobal.add(key) }
            }
        }
        // fromGlobal is built before this filter, so it may still hold keys of hidden entries.
        val shown = if (hidden.isEmpty()) out else out.filter { !hidden.contains(catOf(it.first)) }
        return shown to fromGlobal
    }

    /** Installierte Pakete – ein Aufruf, nicht pro App. */
    fun installed(ctx: Context): Set<String> {
        return try {
            val pm = ctx.packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            pm.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }.toHashSet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    /** Auswahl einer Reise: Restricted raus, ohne allApps nur wichtige Apps und Stadt-Apps. */
    fun tripEntries(data: Dataset, t: Trip, hidden: Set<String>): List<Pair<AppEntry, Boolean>> {
        // An unknown country code gives an empty list, while an unmatched city just leaves ci
        // null.
        val co = data.countries.firstOrNull { it.code == t.code } ?: return emptyList()
        val ci = co.cities.firstOrNull { it.name == t.city }
        val (list, _) = entriesFor(data, co, ci, hidden)
        return list.filter { it.first.use != "no" }
            .filter { t.allApps || important(it.first) || it.second }
    }

    /**
     * && binds tighter than ||, so the entry is done if its package is installed or its key is in
     * done.
     */
    fun isDone(t: Trip, a: AppEntry, installed: Set<String>): Boolean =
        a.pkg != null && installed.contains(a.pkg) || t.done.contains(UserData.keyOf(a))
}
