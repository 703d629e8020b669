/*
 * A no-argument function object that forwards to the view model's backToLastQuestion.
 */
package com.garrivel.aiyiliang.ui.answer

internal class BackToLastQuestionRef(
    private val viewModel: AnswerViewModel,
) : Function0<Unit> {
    override fun invoke() = viewModel.backToLastQuestion()
}
