/*
 * Forwards a message string to the view model's showMessage for display.
 */
package com.garrivel.aiyiliang.ui.answer

internal class ShowMessageRef(
    private val viewModel: AnswerViewModel,
) : Function1<String, Unit> {
    override fun invoke(message: String) = viewModel.showMessage(message)
}
