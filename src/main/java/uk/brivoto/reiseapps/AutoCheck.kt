/*
 * Holds one check item as an id, an icon and a text.
 */
package uk.brivoto.reiseapps

data class AutoCheck(
    val id: String,
    val icon: String,
    val text: String
)
