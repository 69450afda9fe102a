package uk.brivoto.reiseapps

/**
 * Every field defaults to empty or null, so CountryInfo() with no arguments reports isEmpty() as
 * true.
 */
data class CountryInfo(
    val emergency: List<String> = emptyList(),       // Notrufnummern
    val plugs: List<String> = emptyList(),           // Steckdosentypen
    val voltage: List<Int> = emptyList(),            // typische Netzspannung(en) in V
    val hz: List<Int> = emptyList(),                 // typische Netzfrequenz(en) in Hz
    val currency: List<Pair<String, String>> = emptyList(), // Waehrungsangaben
    val drive: String = "",                          // Rechts- oder Linksverkehr
    val calling: List<String> = emptyList(),         // Vorwahlen
    val tip: String = "",                            // Trinkgeldkultur
    val tipSrc: String = "",                         // Quelle zu tip
    val holidays: List<Holiday> = emptyList(),       // landesweite Feiertage
    val eu: EuInfo? = null,                          // EU-Daten; null = keine EU-Daten
    val kunde: List<KundeItem> = emptyList(),        // Kundenkommunikation / Kontaktmanagement
    val klima: Klima? = null                         // Klima-Basics
) {
    /**
     * Whitespace-only strings count as absent. hz and tipSrc are not checked, so an instance
     * holding only those still reports empty.
     */
    fun isEmpty(): Boolean =
        emergency.isEmpty() && plugs.isEmpty() && voltage.isEmpty() && currency.isEmpty() &&
        drive.isBlank() && calling.isEmpty() && tip.isBlank() &&
        holidays.isEmpty() && eu == null && kunde.isEmpty() && klima == null
}
