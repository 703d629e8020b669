/*
 * Callable object that forwards each call to the view model's dismissSheet.
 */
package com.garrivel.aiyiliang.ui.profile

internal class DismissSheetAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissSheet()
}
