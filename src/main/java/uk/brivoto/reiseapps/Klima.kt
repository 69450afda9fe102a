package uk.brivoto.reiseapps

/** Klima-Daten eines Standorts. */
data class Klima(
    val hi: List<Double>,   // Ø Hoechsttemperatur je Monat
    val lo: List<Double>,   // Ø Tiefsttemperatur je Monat
    val mm: List<Int>,      // Niederschlag je Monat in mm
    val rt: List<Int>,      // Regentage je Monat
    val lat: Double, val lon: Double,
    val ort: String = "", val q: String = "", val st: String = ""
)
