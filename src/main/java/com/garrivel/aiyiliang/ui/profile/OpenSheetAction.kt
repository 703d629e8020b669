/*
 * Callable object that forwards each call to the view model's openSheet.
 */
package com.garrivel.aiyiliang.ui.profile

internal class OpenSheetAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.openSheet()
}
