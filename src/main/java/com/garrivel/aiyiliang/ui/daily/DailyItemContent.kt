/*
 * Draws the lazy list row at an index as a DayCard for that group, passing the record-open
 * callback through.
 */
package com.garrivel.aiyiliang.ui.daily

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DailyItemContent(
    private val items: List<DailyGroup>,
    private val onOpenRecord: (id: Long) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, or this throws.
        val group: DailyGroup = items[index]
        DayCard(group = group, onOpenRecord = onOpenRecord)
    }
}
