/*
 * Holds one place record with coordinates, address, hours, website and two flags, and maps its
 * kind string to a display group. The companion lists the six groups in display order and pairs
 * each with an icon, keyed by the same group names that group returns.
 */
package uk.brivoto.reiseapps

data class Place(
    val name: String,
    val kind: String,
    val level: String,
    val lat: Double,
    val lon: Double,
    val address: String,
    val hours: String,
    val website: String,
    val gay: Boolean = false,
    val lesbian: Boolean = false
) {
    /**
     * Matching is exact and case-sensitive, so any unlisted or differently spelled kind lands in
     * "Sonstiges".
     */
    val group: String get() = when (kind) {
        "Bar", "Kneipe", "Tanzlokal" -> "Bars"
        "Club", "Stripclub" -> "Clubs"
        "Sauna" -> "Saunas"
        "Restaurant", "Café", "Imbiss" -> "Essen & Café"
        "Hotel", "Pension", "Hostel", "Ferienwohnung" -> "Übernachten"
        else -> "Sonstiges"
    }

    companion object {
        val GROUPS = listOf("Bars", "Clubs", "Saunas", "Essen & Café", "Übernachten", "Sonstiges")
        val GROUP_ICONS = mapOf(
            "Bars" to "🍸",
            "Clubs" to "🪩",
            "Saunas" to "♨️",
            "Essen & Café" to "☕",
            "Übernachten" to "🛏️",
            "Sonstiges" to "📍"
        )
    }
}
