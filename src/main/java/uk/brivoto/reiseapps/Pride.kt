package uk.brivoto.reiseapps

/**
 * The trailing fields have defaults, so entries without alt names, type, category or days still
 * build.
 */
data class Pride(
    val name: String, val city: String, val cc: String,
    val lat: Double, val lon: Double,
    val start: String, val end: String,
    val month: Int, val url: String,
    val last: String, val lc: String,
    // Other names the same event went under
    val alt: List<String> = emptyList(),
    val type: String = "",
    val cat: String = "",
    // Individual event days
    val days: List<String> = emptyList()
)
