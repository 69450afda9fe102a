package uk.brivoto.reiseapps

import app.ui.Category

// Kompletter Datensatz.
data class Dataset(
    val version: String,
    val categories: List<Category>,
    val countries: List<Country>,
    val prides: List<Pride> = emptyList()
)
