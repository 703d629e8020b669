/*
 * Forwards each query string unchanged to the view model's setQuery.
 */
package com.garrivel.aiyiliang.ui.scales

internal class SetQueryReference(private val viewModel: ScalesViewModel) : Function1<String, Unit> {
    override fun invoke(query: String) = viewModel.setQuery(query)
}
