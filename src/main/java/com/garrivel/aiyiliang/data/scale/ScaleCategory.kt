package com.garrivel.aiyiliang.data.scale

/** 量表分类。 */
data class ScaleCategory(
    val uuid: String,
    val name: String,
)
