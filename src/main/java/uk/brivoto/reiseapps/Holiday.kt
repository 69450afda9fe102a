package uk.brivoto.reiseapps

// Ein Feiertag (gesetzlich oder nur regional, Daten via date.nager.at).
data class Holiday(val date: String, val name: String, val en: String, val regional: Boolean)
