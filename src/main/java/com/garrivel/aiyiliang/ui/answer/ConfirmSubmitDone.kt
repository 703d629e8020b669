/*
 * Marks the submission as finished, setting submitDone and releasing the submitting flag in one
 * update.
 */
package com.garrivel.aiyiliang.ui.answer

import kotlinx.coroutines.flow.update

internal class ConfirmSubmitDone(
    private val model: AnswerViewModel,
) {
    suspend fun run() = model._state.update {
        it.copy(
            submitDone = true,
            submitting = false,
        )
    }
}
