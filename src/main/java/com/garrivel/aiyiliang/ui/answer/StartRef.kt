/*
 * A no-argument function object that starts answering through the view model's start.
 */
package com.garrivel.aiyiliang.ui.answer

internal class StartRef(
    private val viewModel: AnswerViewModel,
) : Function0<Unit> {
    override fun invoke() = viewModel.start()
}
