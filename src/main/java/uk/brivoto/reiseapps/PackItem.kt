package uk.brivoto.reiseapps

/** Ein Eintrag der Packliste: Text + „im Koffer?"-Haken. */
data class PackItem(var text: String, var done: Boolean = false)
