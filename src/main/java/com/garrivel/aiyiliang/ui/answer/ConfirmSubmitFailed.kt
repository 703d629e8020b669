/*
 * Ends a failed submit by clearing submitting and showing the exception's message, or a default
 * when that is null.
 */
package com.garrivel.aiyiliang.ui.answer

import kotlinx.coroutines.flow.update

internal class ConfirmSubmitFailed(
    private val model: AnswerViewModel,
    private val e: Exception,
) {
    suspend fun run() = model._state.update {
        it.copy(
            submitting = false,
            message = e.message ?: "提交失败，请重试",
        )
    }
}
