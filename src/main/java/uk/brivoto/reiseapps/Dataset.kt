package uk.brivoto.reiseapps

// Kompletter Datensatz.
data class Dataset(
    val version: String,
    val categories: List<Category>,
    val countries: List<Country>,
    val prides: List<Pride> = emptyList()
)
