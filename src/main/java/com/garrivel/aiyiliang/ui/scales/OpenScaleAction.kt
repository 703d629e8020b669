/*
 * Binds one scale to the open callback so that it can run with no arguments.
 */
package com.garrivel.aiyiliang.ui.scales

import com.garrivel.aiyiliang.data.scale.ScaleMeta

internal class OpenScaleAction(
    private val openScale: (ScaleMeta) -> Unit,
    private val scale: ScaleMeta,
) : Function0<Unit> {
    override fun invoke() = openScale(scale)
}
