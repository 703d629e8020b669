/*
 * Seeds a first answer for a question only if it has none, leaving any existing answer untouched.
 */
package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonElement
import kotlinx.coroutines.flow.update

/**
 * 当前题尚无作答时，把 [value] 作为首值补进 [AnswerUiState.answers]，并重算作答状态；
 * 已有作答则不覆盖。
 */
internal fun AnswerViewModel.refreshCurrentExtras(qid: String, value: JsonElement) {
    if (_state.value.answers[qid] == null) {
        _state.update { it.copy(answers = it.answers + (qid to value)) }
        // Runs only when a new value was actually added.
        onAnswersChanged()
    }
}
