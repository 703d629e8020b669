/*
 * Immutable scale dictionary entry whose data-class equality compares all eight fields.
 */
package com.garrivel.aiyiliang.data.scale

data class ScaleDictItem(
    val uuid: String,
    val scaleCode: String,
    val scaleName: String,
    val scaleType: String,
    val status: String,
    val categoryId: String,
    val version: Int,
    val scaleOrder: Int,
)
