/*
 * Returns to answering because questions remain. It jumps to the given index if it is
 * non-negative, or else stays put, then refreshes the extras.
 */
package com.garrivel.aiyiliang.ui.answer

import kotlinx.coroutines.flow.update

internal class ConfirmSubmitPending(
    private val model: AnswerViewModel,
    private val index: Int,
) {
    suspend fun run() = model._state.update {
        it.copy(
            confirming = "answering",
            index = if (index >= 0) index else it.index,
            message = "还有题目未完成",
        )
    }.also { model.refreshCurrentExtras() }
}
