package uk.brivoto.reiseapps

data class Trip(
    val id: String,
    var code: String,
    var city: String? = null,
    var start: String = "",
    var end: String = "",
    val done: MutableSet<String> = mutableSetOf(),
    var allApps: Boolean = false,
    var reminded: String = "",
    var updated: Long = System.currentTimeMillis(),
    val items: MutableList<PackItem> = mutableListOf()
) {
    fun daysUntil(): Int? = Trips.daysBetweenToday(start)
    /**
     * A trip with an end is past once the end lies before today. Without an end, start decides and
     * the trip counts as past only below -1. A null result never does.
     */
    val isPast: Boolean get() { val d = Trips.daysBetweenToday(end.ifBlank { start }); return d != null && d < (if (end.isBlank()) -1 else 0) }
}
