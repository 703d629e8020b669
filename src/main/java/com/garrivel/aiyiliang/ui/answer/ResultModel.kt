/*
 * Immutable state for the result screen: display strings, dimension view models, and the advices
 * and archive kept as raw JSON, with archive and saveNote allowed to be null.
 */
package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal data class ResultModel(
    val title: String,
    val patient: String,
    val dims: List<DimVm>,
    val advices: JsonArray,
    val saveNote: String?,
    val recordedTime: String,
    val reporter: String,
    val conclusion: String,
    val archive: JsonObject?,
    val isHistory: Boolean,
)
