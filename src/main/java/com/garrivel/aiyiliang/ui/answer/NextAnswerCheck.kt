/*
 * Checks the current question before moving on. It first decides whether the question is answered
 * and required, then on the main dispatcher either sets an error or advances to the next visible
 * question, switching to the confirm phase when none is left.
 */
package com.garrivel.aiyiliang.ui.answer

import android.app.Application
import com.google.gson.JsonObject
import com.garrivel.aiyiliang.data.scale.ScaleRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun nextAnswerCheck(viewModel: AnswerViewModel, q: JsonObject, state: AnswerUiState, qid: String) {
    // Conditional, group and matrix questions are checked through the runtime, and fall back to
    // the local check if that call throws.
    val answered = if (q.has("requiredWhen") || q.str("type") == "group" || q.str("type") == "matrix") {
        runCatching { ScaleRuntime.isAnswered(viewModel.getApplication<Application>(), viewModel.scaleId, qid, viewModel.answersJson()) }.getOrElse { viewModel.isAnsweredLocal(q, state.answers[qid]) }
    } else viewModel.isAnsweredLocal(q, state.answers[qid])
    val required = if (q.has("requiredWhen")) runCatching { ScaleRuntime.isRequired(viewModel.getApplication<Application>(), viewModel.scaleId, qid, viewModel.answersJson()) }.getOrElse { viewModel.requiredFlag(q) } else viewModel.requiredFlag(q)
    withContext(Dispatchers.Main) {
        if (required && !answered) { viewModel._state.update { it.copy(error = "请完成本题后再继续") }; return@withContext }
        val current = viewModel._state.value
        // Reads live state rather than the passed snapshot.
        val next = current.visibleIndexes.firstOrNull { it > current.index }
        // Example: visible [0,2,5] at index 5 has no later entry, so the phase becomes confirm.
        if (next == null) viewModel._state.update { it.copy(phase = "confirm") }
        else { viewModel._state.update { it.copy(index = next) }; viewModel.refreshCurrentExtras() }
    }
}
