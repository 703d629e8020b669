/*
 * Wraps the view model's submit confirmation as a no-argument function object.
 */
package com.garrivel.aiyiliang.ui.answer

internal class ConfirmSubmitRef(
    private val viewModel: AnswerViewModel,
) : Function0<Unit> {
    override fun invoke() = viewModel.confirmSubmit()
}
