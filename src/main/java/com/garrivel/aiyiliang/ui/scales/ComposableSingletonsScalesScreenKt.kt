/*
 * Holds one prebuilt composable lambda that lazy lists can pass to an item slot, so every use
 * draws the same subtle 14sp text row with vertical padding.
 */
package com.garrivel.aiyiliang.ui.scales

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garrivel.aiyiliang.ui.theme.AppColors

/** 量表列表的空态行：搜索无匹配结果时显示。 */
object ComposableSingletonsScalesScreenKt {
    /**
     * Its LazyItemScope receiver means it can only be invoked as lazy list item content.
     */
    internal val noMatchItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "没有找到匹配的量表",
            modifier = Modifier.padding(vertical = 24.dp),
            color = AppColors.subtle,
            fontSize = 14.sp,
        )
    }
}
