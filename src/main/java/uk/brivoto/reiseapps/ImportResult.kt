package uk.brivoto.reiseapps

/** Ergebnis eines Imports. */
data class ImportResult(val matched: Int, val updated: Int, val unmatched: List<String>)
