/*
 * Wraps AnswerViewModel.backToLastQuestion as a no-argument function value.
 */
package com.garrivel.aiyiliang.ui.answer

internal class AnswerBackToLastQuestion(private val viewModel: AnswerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToLastQuestion()
    }
}
