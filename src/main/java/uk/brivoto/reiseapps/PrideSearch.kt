package uk.brivoto.reiseapps

import java.text.Normalizer
import java.util.Locale

/**
 * Pride-Suche: Alle durch Leerzeichen getrennten Teile müssen vorkommen (egal ob
 * Name, Stadt, Alias, Land oder Ländercode). Akzente werden entfernt, ß wird zu ss
 * und ae/oe/ue zu a/o/u (koeln = köln = koln).
 */
object PrideSearch {
    /**
     * Both the query and the searched text pass through this, so the vowel rules apply to both
     * sides alike.
     */
    fun norm(s: String): String {
        val base = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").replace("ß", "ss")
        // Runs after accent removal, so "köln" becomes "koln" and "koeln" also becomes "koln".
        return base.replace(Regex("([aou])e"), "$1")
    }

    fun find(all: List<Pride>, q: String, art: String, countryName: (String) -> String): List<Pride> {
        val words = norm(q).split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A blank query matches nothing, not everything.
        if (words.isEmpty()) return emptyList()
        return PrideUtil.upcoming(all).filter { PrideUtil.isKind(it, art) }.filter {
            // Country names in English, German and the UI language, so a country can be found in
            // any of them.
            val loc = Locale("", it.cc)
            val t = norm(listOf(
                    it.name, it.city, it.alt.joinToString(" "), countryName(it.cc), it.cc,
                    loc.getDisplayCountry(Locale.ENGLISH), loc.getDisplayCountry(Locale.GERMAN),
                    loc.getDisplayCountry(I18n.locale())).joinToString(" "))
            // Plain substring match: every word must occur somewhere in the combined text.
            words.all { w -> t.contains(w) }
        }
    }
}
