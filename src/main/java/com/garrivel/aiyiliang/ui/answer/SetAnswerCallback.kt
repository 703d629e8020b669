/*
 * Binds one question so the UI can set its answer by passing only the value.
 */
package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class SetAnswerCallback(
    private val viewModel: AnswerViewModel,
    private val q: JsonObject,
) : Function1<JsonElement?, Unit> {
    /**
     * The id is read from q on each call, and a null value is passed on unchanged.
     */
    override fun invoke(value: JsonElement?) = viewModel.setAnswer(q.str("id"), value)
}
