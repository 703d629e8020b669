/*
 * Binds a scale to the view model so that invoking it toggles that scale's star by scaleId.
 */
package com.garrivel.aiyiliang.ui.scales

import com.garrivel.aiyiliang.data.scale.ScaleMeta

internal class ToggleStarAction(
    private val viewModel: ScalesViewModel,
    private val scale: ScaleMeta,
) : Function0<Unit> {
    override fun invoke() = viewModel.toggleStar(scale.scaleId)
}
