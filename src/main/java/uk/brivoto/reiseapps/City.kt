/*
 * Holds a city's match names and apps, plus optional extra data.
 */
package uk.brivoto.reiseapps

data class City(val name: String, val match: List<String>, val apps: List<AppEntry>, val kunde: List<KundeItem> = emptyList(), val eu: List<String> = emptyList(), val klima: Klima? = null)
