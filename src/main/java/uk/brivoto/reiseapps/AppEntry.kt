/*
 * Describes one app in the list: its package, web link, download link and store choice, which open
 * and webFirst decide between.
 */
package uk.brivoto.reiseapps

/**
 * Only the first seven fields are required. A null pkg with a url set makes webFirst true.
 */
data class AppEntry(
    val name: String, val pkg: String?, val url: String?, val cat: String,
    val note: String, val mine: Boolean, val source: String?,
    val ess: Boolean = false,
    val use: String = "ok",
    val req: String = "",
    val where: String = "",
    val countries: List<String> = emptyList(),
    val nostore: Boolean = false,
    val dl: String? = null,        // direkter Download-Link, wird vor dem Store geöffnet
    val ios: Long = 0L,
    val ic: String? = null,
    val region: String = "",
    val pn: List<String> = emptyList()
)
