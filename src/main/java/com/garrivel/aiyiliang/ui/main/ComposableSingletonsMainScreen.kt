/*
 * Holds two composable lambdas built once, as item content for a lazy list: an empty-state message
 * and a fixed gap.
 */
package com.garrivel.aiyiliang.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/* Shared item contents for the list in MainScreen. */
object ComposableSingletonsMainScreen {
    /**
     * Passes EmptyProps a fixed title and hint, and both strings are literals, so changing them
     * means editing here.
     */
    internal val emptyPropsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyProps(
            "暂无待随访患者",
            "当前科室暂无待随访窗期；下拉或稍后重试。"
        )
    }

    /**
     * An item that only adds 8 dp of vertical space.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }
}
