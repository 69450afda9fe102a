package uk.brivoto.reiseapps

/** EU-, Schengen- und Euro-Angaben zu einem Land. */
data class EuInfo(
    val eu: String = "", val schengen: String = "", val schengenFull: String = "",
    val euro: String = "", val euroCash: String = "", val eea: Boolean = false,
    val euLeft: String = "", val notes: List<String> = emptyList()
)
