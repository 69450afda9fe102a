/*
 * Lists continent codes in display order, with names and icons. The empty code stands for other
 * countries.
 */
package uk.brivoto.reiseapps

/** Kontinent-Reihenfolge, -Namen und -Symbole. */
object Continents {
    /**
     * ORDER leaves out the empty code, which only NAMES and ICONS map.
     */
    val ORDER = listOf("EU", "AS", "NA", "SA", "AF", "OC")
    val NAMES = mapOf(
        "EU" to "Europa", "AS" to "Asien", "NA" to "Nordamerika",
        "SA" to "Südamerika", "AF" to "Afrika", "OC" to "Ozeanien",
        "" to "Weitere"
    )
    val ICONS = mapOf(
        "EU" to "🏰", "AS" to "🏯", "NA" to "🗽", "SA" to "🌎",
        "AF" to "🌍", "OC" to "🏝️", "" to "🗺️"
    )
    // Übersetzter Name, sonst der Code selbst.
    fun name(c: String): String = NAMES[c]?.let { t(it) } ?: c
}
