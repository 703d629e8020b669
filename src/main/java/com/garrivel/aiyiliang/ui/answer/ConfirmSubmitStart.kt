/*
 * Sets the submitting flag as the submission begins and leaves the other fields unchanged.
 */
package com.garrivel.aiyiliang.ui.answer

import kotlinx.coroutines.flow.update

internal class ConfirmSubmitStart(
    private val model: AnswerViewModel,
) {
    // 提交开始：置 submitting 锁
    suspend fun run() = model._state.update {
        it.copy(submitting = true)
    }
}
