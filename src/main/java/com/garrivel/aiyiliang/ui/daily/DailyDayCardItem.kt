package com.garrivel.aiyiliang.ui.daily

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 列表项：按下标取日分组并绘制 DayCard */
internal fun dailyDayCardItem(
    items: List<DailyGroup>,
    onOpenRecord: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val group = items[index]
    DayCard(group, onOpenRecord)
}
