/*
 * Recounts how many of the visible questions are answered and writes that total into state.
 */
package com.garrivel.aiyiliang.ui.answer

import kotlinx.coroutines.flow.update

internal class AnswersChangedCountAnswered(
    private val model: AnswerViewModel,
) {
    suspend fun run() {
        val s = model._state.value
        // Hidden questions are skipped, and each answer is looked up by its question's id.
        val answeredCount = s.visibleIndexes.count { idx ->
            model.isAnsweredLocal(s.questions[idx], s.answers[s.questions[idx].str("id")])
        }
        model._state.update { it.copy(answered = answeredCount) }
    }
}
