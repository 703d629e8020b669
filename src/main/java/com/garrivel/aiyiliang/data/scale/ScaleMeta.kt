package com.garrivel.aiyiliang.data.scale

/**
 * Scale metadata.
 */
data class ScaleMeta(
    val scaleId: String,
    val title: String,
    val department: String,
    val category: String,
    val version: Int,
    val englishName: String,
    val pkg: String,
)
