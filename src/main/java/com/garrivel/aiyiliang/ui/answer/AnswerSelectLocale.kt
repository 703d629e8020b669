/*
 * Wraps AnswerViewModel.selectLocale as a function taking the locale string.
 */
package com.garrivel.aiyiliang.ui.answer

internal class AnswerSelectLocale(private val viewModel: AnswerViewModel) : (String) -> Unit {
    override fun invoke(locale: String) {
        viewModel.selectLocale(locale)
    }
}
