package uk.brivoto.reiseapps

/**
 * info is null when no travel data exists; text fields default to empty strings.
 */
data class Country(
    val code: String,
    val name: String,
    val flag: String,
    val apps: List<AppEntry>,
    val cities: List<City>,
    val note: String = "",
    val checked: String = "",
    val lgbtqNote: String = "",   // Hinweis fuer queere/trans Reisende
    val cont: String = "",        // Kontinent-Gruppe dieses Landes
    val info: CountryInfo? = null // Reiseinformationen; null = keine Daten
)
