/*
 * Wraps AnswerViewModel.confirmSubmit as a no-argument function value.
 */
package com.garrivel.aiyiliang.ui.answer

internal class AnswerConfirmSubmit(private val viewModel: AnswerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmSubmit()
    }
}
