/*
 * Entry activity that draws edge to edge with transparent system bars and shows AppRoot as its
 * Compose content.
 */
package com.garrivel.aiyiliang

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SystemBarStyle.auto with both colors transparent keeps the bars see-through, while icon
        // contrast follows the system light or dark mode.
        enableEdgeToEdge(
            statusBarStyle  = SystemBarStyle.auto(Color.Transparent.toArgb(), Color.Transparent.toArgb()),
            navigationBarStyle = SystemBarStyle.auto(Color.Transparent.toArgb(), Color.Transparent.toArgb())
        )
        setContent { AppRoot() }
    }
}
