/*
 * Wraps AnswerViewModel.start as a no-argument function value.
 */
package com.garrivel.aiyiliang.ui.answer

internal class AnswerStart(private val viewModel: AnswerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.start()
    }
}
