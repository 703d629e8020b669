/*
 * Renders one question of a lazy list as a QuestionCard and routes its callbacks to
 * AnswerViewModel. A single-choice question also shows the image stored in the answer to the
 * previous visible question.
 */
package com.garrivel.aiyiliang.ui.answer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.google.gson.JsonElement
import com.google.gson.JsonObject

@Composable
fun AnsweringItem(scope: LazyItemScope, index: Int, items: List<JsonElement>, state: AnswerUiState, viewModel: AnswerViewModel) {
    // Throws ClassCastException if the item is not a JSON object.
    val question = items[index] as JsonObject
    // Id of the last visible question before the current one.
    val previousId = state.visibleIndexes.lastOrNull { it < state.index }?.let { state.questions.getOrNull(it)?.str("id") }.orEmpty()
    // The image shows only for "single" questions; a blank previous id, or an answer that is not
    // an object, gives "".
    val image = if (previousId.isNotBlank() && question.str("type") == "single") (state.answers[previousId] as? JsonObject)?.get("image")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty() else ""
    QuestionCard(
        question, state.answers[question.str("id")], state.options(question), state.numberMin, state.numberMax,
        remember(viewModel, question) { { value: Int -> viewModel.setChoice(question, value) } },
        remember(viewModel, question) { { value: Int, checked: Boolean -> viewModel.setMulti(question, value, checked) } },
        remember(viewModel, question) { { value: Int -> viewModel.patchAnswer(question, "number", "value", value) } },
        remember(viewModel) { viewModel::next },
        image,
        state.patientContext,
    )
}
