/*
 * Moves to the next visible question. It blocks when a required question is unanswered and asks
 * for confirmation after the last one.
 */
package com.garrivel.aiyiliang.ui.answer

import kotlinx.coroutines.flow.update

internal class NextStep(
    private val model: AnswerViewModel,
    private val required: Boolean,
    private val answered: Boolean,
) {
    suspend fun run() {
        if (required && !answered) {
            model._state.update { it.copy(message = "请完成本题后再继续") }
            return
        }
        val visible = model._state.value
        // For example, with visibleIndexes [0,3,4], index 3 gives 4; at index 4 nothing follows,
        // so confirmation opens.
        val next = visible.visibleIndexes.firstOrNull { it > visible.index }
        if (next == null) {
            model._state.update { it.copy(confirming = "confirm") }
        } else {
            model._state.update { it.copy(index = next) }
            // 跳题落地后补当前题的附属信息
            model.refreshCurrentExtras()
        }
    }
}
