/*
 * Binds one question so its matrix answer can be set from a single JSON value.
 */
package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class SetMatrixAnswerCallback(
    private val viewModel: AnswerViewModel,
    private val q: JsonObject,
) : Function1<JsonElement, Unit> {
    /**
     * Unlike the single-answer callback, the value here is non-null and goes to setMatrixAnswer
     * with q's id.
     */
    override fun invoke(value: JsonElement) = viewModel.setMatrixAnswer(q.str("id"), value)
}
