/*
 * Passes a chosen visit-mode string straight to the view model's selectVisitMode.
 */
package com.garrivel.aiyiliang.ui.answer

internal class SelectVisitModeRef(
    private val viewModel: AnswerViewModel,
) : Function1<String, Unit> {
    override fun invoke(mode: String) = viewModel.selectVisitMode(mode)
}
