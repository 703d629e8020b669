/*
 * Recomputes the answered count over visible questions only, reading one state snapshot and
 * writing back just answeredCount.
 */
package com.garrivel.aiyiliang.ui.answer

import kotlinx.coroutines.flow.update

/** 按当前 visibleIndexes 重算已作答数（只统计可见题，按 [isAnsweredLocal] 判定） */
internal fun AnswerViewModel.updateAnsweredCount() {
    val s = _state.value
    val count = s.visibleIndexes.count { idx ->
        val q = s.questions[idx]
        // Answers are looked up by the question's "id" string.
        isAnsweredLocal(q, s.answers[q.str("id")])
    }
    _state.update { it.copy(answeredCount = count) }
}
