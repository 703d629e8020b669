package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonElement
import kotlinx.coroutines.flow.update

/** Stores an extra answer for a question that has no answer yet. */
internal class ExtraAnswerStore(
  private val model: AnswerViewModel,
  private val qid: String,
  private val value: JsonElement,
) {
  fun run() {
    // An existing answer is never replaced, and listeners are notified only when an answer is
    // added.
    if (model._state.value.answers[qid] == null) {
      model._state.update { it.copy(answers = it.answers + (qid to value)) }
      model.onAnswersChanged()
    }
  }
}
