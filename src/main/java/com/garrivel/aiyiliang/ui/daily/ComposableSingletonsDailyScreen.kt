/*
 * Keeps two composable lambdas, created once, that draw the confirm and cancel label text inside a
 * RowScope.
 */
package com.garrivel.aiyiliang.ui.daily

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDailyScreen {
    internal val confirmLabel: @Composable (RowScope.() -> Unit) = {
        Text("确定")
    }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }
}
