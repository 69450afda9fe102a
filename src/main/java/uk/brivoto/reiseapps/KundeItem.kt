/*
 * Holds one immutable record of three strings, compared by value.
 */
package uk.brivoto.reiseapps

data class KundeItem(val art: String, val text: String, val src: String)
