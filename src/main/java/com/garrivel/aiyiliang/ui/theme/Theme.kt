/*
 * Defines fixed light and dark Material 3 color schemes built mostly from AppColors. The theme
 * picks one by the system dark-mode setting and wraps the content in MaterialTheme with default
 * typography.
 */
package com.garrivel.aiyiliang.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightScheme = lightColorScheme(
    primary = AppColors.brand,
    onPrimary = Color.White,
    secondary = AppColors.brandStart,
    background = Color(0xFFF2F7F8),
    onBackground = AppColors.ink,
    surface = Color.White,
    onSurface = AppColors.ink,
    error = AppColors.danger,
)

/**
 * In dark mode, primary is the brighter brandSoft with a dark onPrimary, so selected marks invert
 * their contrast.
 */
private val DarkScheme = darkColorScheme(
    primary = AppColors.brandSoft,
    onPrimary = Color(0xFF06232B),
    secondary = AppColors.brandStart,
    background = Color(0xFF0B171C),
    onBackground = Color(0xFFE8F1F3),
    surface = Color(0xFF14262D),
    onSurface = Color(0xFFE8F1F3),
    error = Color(0xFFFF8A80),
)

@Composable
fun AiYiLiangBiaoTheme(content: @Composable () -> Unit) {
    // The system setting is read during composition, so a mode change recomposes with the other
    // scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkScheme else LightScheme,
        typography = Typography(),
        content = content,
    )
}
