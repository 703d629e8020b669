package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonElement
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

internal fun onAnswersChangedUpdate(viewModel: AnswerViewModel, moved: Ref.BooleanRef, visible: List<Int>, newAnswers: Map<String, JsonElement>, answered: Int) {
    viewModel._state.update { cur ->
        // Stay on the current question if still visible, else go to the next visible one, else the previous one
        val targetIndex = if (cur.index in visible) cur.index else (visible.firstOrNull { it > cur.index } ?: visible.lastOrNull { it < cur.index } ?: cur.index)
        // Recorded so extras refresh only when the index changed, outside the update lambda.
        moved.element = targetIndex != cur.index
        // An empty visible list keeps the previous one rather than hiding every question.
        cur.copy(visibleIndexes = visible.ifEmpty { cur.visibleIndexes }, answers = newAnswers, answeredCount = answered, index = targetIndex)
    }
    if (moved.element) viewModel.refreshCurrentExtras()
}
