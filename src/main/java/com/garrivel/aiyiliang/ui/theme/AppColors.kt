/*
 * Holds the app's brand color constants and two three-stop background color lists, one light and
 * one dark, plus a secondary text color declared at top level.
 */
package com.garrivel.aiyiliang.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 品牌色板与两套氛围渐变底（浅色 / 深色）。
 */
object AppColors {
    val brand = Color(0xFF2F6B7C)
    val brandStart = Color(0xFF63AEC3)   // 渐变起点：比 brand 更浅
    val brandEnd = brand                 // 渐变终点：即品牌色
    val brandSoft = Color(0xFF7FC6D6)    // 主按钮在深色下偏亮
    val ink = Color(0xFF0E2027)
    val subtle = Color(0xFF6C8794)
    val fieldLine = Color(0xFFD4E4E8)
    val danger = Color(0xFFC0392B)
    val gold = Color(0xFFC9A45C)

    val lightBackground = listOf(
        Color(0xFFEEF6F8),
        Color(0xFFE6F1F4),
        Color(0xFFEDF4F3),
    )
    /**
     * The first dark stop is the same value as the dark scheme's background in Theme.kt.
     */
    val darkBackground = listOf(
        Color(0xFF0B171C),
        Color(0xFF10242B),
        Color(0xFF0C1B20),
    )
}

// 次要文字色：比 AppColors.ink 更柔和。
val Ink2 = Color(0xFF4A6470)
