package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** 作答完成后的结果载荷：保存结果、评分项与建议 */
data class ResultPayload(
    val archive: JsonObject,
    val patientName: String,
    val saveOk: Boolean,
    val saveError: String?,
    val saveWarning: String? = null,
    val hasVisit: Boolean = false,
    val scored: JsonArray = JsonArray(),
    val advices: JsonArray = JsonArray(),
    val scaleName: String = "",
    val def: JsonObject? = null,
)
