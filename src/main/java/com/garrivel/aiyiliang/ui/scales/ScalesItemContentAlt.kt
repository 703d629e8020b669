/*
 * Renders the scale at currentIndex as a ScaleCard, taking its starred flag from the UI state; the
 * open and toggle actions are lambdas that capture scale, and toggling passes only its scaleId to
 * the view model.
 */
package com.garrivel.aiyiliang.ui.scales

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garrivel.aiyiliang.data.scale.ScaleMeta

private class ScalesItemContentAlt(
    private val items: List<ScaleMeta>,
    private val openScale: (ScaleMeta) -> Unit,
    private val viewModel: ScalesViewModel,
    private val state: State<ScalesUiState>,
) {

    @Composable
    operator fun invoke(
        itemSelector: LazyItemScope,
        currentIndex: Int,
    ) {
        // An index past the end of items throws.
        val scale = items[currentIndex]
        ScaleCard(
            scale = scale,
            isStarred = state.value.isStarred(scale),
            onOpen = { openScale(scale) },
            onToggleStar = { viewModel.toggleStar(scale.scaleId) }
        )
    }
}
