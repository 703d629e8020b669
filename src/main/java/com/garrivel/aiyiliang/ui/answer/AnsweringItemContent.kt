/*
 * Renders one lazy-list row as a question card. It reads the question, its current answer, options
 * and number limits from the shared state. Callbacks bound to the view model and this question let
 * the card write answers back. When the question type is "single", it also passes the image from
 * the answer to the previous visible question.
 */
package com.garrivel.aiyiliang.ui.answer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.google.gson.JsonObject

class AnsweringItemContent(
    private val items: List<Any>,
    private val state: AnswerUiState,
    private val viewModel: AnswerViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the item is not a JsonObject, and an out-of-range index throws too.
        val q = items[index] as JsonObject
        // 当前题之前最近的一道可见题
        val prevVisible = state.visibleIndexes.lastOrNull { it < state.index }
        // This is empty when no earlier visible index exists or that index has no question.
        val prevId = prevVisible?.let { state.questions.getOrNull(it) }?.str("id").orEmpty()
        // An image is passed only when the previous answer is a JSON object with a primitive
        // "image" field; otherwise it is an empty string.
        val prevSingleImage = if (prevId.isNotBlank() && q.str("type") == "single") {
            val prevAns = state.answers[prevId] as? JsonObject
            prevAns?.get("image")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        } else {
            ""
        }
        val onShowMessage = remember(viewModel) {
            ShowMessageRef(viewModel)
        }
        // Each callback is keyed on viewModel and q, so the same object is reused across
        // recompositions until either one changes.
        val onSetAnswer = remember(viewModel, q) {
            SetAnswerCallback(viewModel, q)
        }
        val onSetGroupAnswer = remember(viewModel, q) {
            SetGroupAnswerCallback(viewModel, q)
        }
        val onSetMatrixAnswer = remember(viewModel, q) {
            SetMatrixAnswerCallback(viewModel, q)
        }
        QuestionCard(
            q,
            state.answers[q.str("id")],
            state.options(q),
            state.numberMin,
            state.numberMax,
            onSetAnswer,
            onSetGroupAnswer,
            onSetMatrixAnswer,
            onShowMessage,
            prevSingleImage,
            state.patientContext,
        )
    }
}
