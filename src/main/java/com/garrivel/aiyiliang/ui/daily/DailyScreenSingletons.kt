/*
 * Keeps the confirm and cancel button labels as single shared composable lambdas that any button
 * row can pass as its content.
 */
package com.garrivel.aiyiliang.ui.daily

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 确定 / 取消按钮的文字内容 */
internal object DailyScreenSingletons {
    val confirmLabel: @Composable RowScope.() -> Unit = { Text("确定") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
}
