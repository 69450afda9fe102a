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
     * A blank end falls back to start. The trip counts as past only below -1, and a null result
     * never does.
     */
    val isPast: Boolean get() { val d = Trips.daysBetweenToday(end.ifBlank { start }); return d != null && d < -1 }
}
