package uk.brivoto.reiseapps

/** Feed URLs. cc = null is the overall Pride feed, FEST the festival feed,
 * any other code a per-country Pride feed. */
object PrideFeed {
    const val FEST = "FEST"
    /**
     * Only the exact FEST string picks the festival feed; any other code goes into the path
     * unchanged.
     */
    fun url(cc: String?): String = when {
        cc == null -> "https://places-app.example/pride.ics"
        cc == FEST -> "https://places-app.example/festivals.ics"
        else -> "https://places-app.example/pride/$cc.ics"
    }
}
