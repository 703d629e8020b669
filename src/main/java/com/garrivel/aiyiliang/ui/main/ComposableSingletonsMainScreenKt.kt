/*
 * Keeps two fixed composable lambdas for lazy-list items as single shared instances, so every use
 * passes the same object instead of building a new lambda.
 */
package com.garrivel.aiyiliang.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainScreenKt {

    /**
     * Empty-state item with a title and a hint to pull down or retry later.
     */
    @JvmField
    val emptyPropsItem: @Composable() ((LazyItemScope.() -> Unit)) = {
        EmptyProps(
            "暂无待随访患者",
            "当前科室暂无待随访窗期；下拉或稍后重试。",
        )
    }

    /**
     * Gap of 8 dp between items.
     */
    @JvmField
    val spacerItem: @Composable() ((LazyItemScope.() -> Unit)) = { -> Spacer(modifier = Modifier.height(8.dp)) }
}
