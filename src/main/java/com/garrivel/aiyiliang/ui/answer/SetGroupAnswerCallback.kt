/*
 * Binds one question so a field of its grouped answer can be set by field key and value.
 */
package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class SetGroupAnswerCallback(
    private val viewModel: AnswerViewModel,
    private val q: JsonObject,
) : Function2<String, JsonElement?, Unit> {
    /**
     * The question id comes from q, and fieldKey picks the field; a null value is forwarded as is.
     */
    override fun invoke(fieldKey: String, value: JsonElement?) = viewModel.setGroupAnswer(q.str("id"), fieldKey, value)
}
