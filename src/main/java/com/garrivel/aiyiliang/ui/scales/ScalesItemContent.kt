/*
 * Renders the scale at a given index as a ScaleCard, taking its starred flag from the current UI
 * state and wiring the open and star-toggle actions as OpenScaleAction and ToggleStarAction
 * objects.
 */
package com.garrivel.aiyiliang.ui.scales

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garrivel.aiyiliang.data.scale.ScaleMeta

internal class ScalesItemContent(
    private val items: List<ScaleMeta>,
    private val openScale: (ScaleMeta) -> Unit,
    private val viewModel: ScalesViewModel,
    private val state: State<ScalesUiState>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val scale = items[index]
        ScaleCard(
            scale = scale,
            isStarred = state.value.isStarred(scale),
            onOpen = OpenScaleAction(openScale, scale),
            onToggleStar = ToggleStarAction(viewModel, scale)
        )
    }
}
