/*
 * Draws a rounded-square or circular selection box. When selected it is filled with the theme's
 * primary color and shows a stroked check; otherwise it shows only a faint outline.
 */
package com.garrivel.aiyiliang.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 选中标记：选中时填充主色并画对勾，未选中时仅描边。 */
@Composable
fun SelectionMark(
    selected: Boolean,
    circle: Boolean = false,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    // The same shape is used for clipping and for the border, so the fill and the outline line up.
    val shape = if (circle) CircleShape else RoundedCornerShape(5.dp)
    // This is read outside the Canvas because its draw lambda is not composable and cannot read
    // MaterialTheme.
    val contentColor = MaterialTheme.colorScheme.onPrimary
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent)
            .border(
                width = 1.5.dp,
                color = if (selected) Color.Transparent else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
                shape = shape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            // The check takes 60% of the box, for example 10.8dp inside the default 18dp, which
            // leaves a margin on every side.
            Canvas(modifier = Modifier.size(size * 0.6f)) {
                // `this.` selects the DrawScope pixel size, since the Dp parameter `size` would
                // otherwise win name resolution.
                val w = this.size.width
                val h = this.size.height
                val path = Path().apply {
                    // The points are fractions of the canvas: a short stroke down to the bottom
                    // vertex, then a longer one up to the top right.
                    moveTo(w * 0.10f, h * 0.54f)
                    lineTo(w * 0.38f, h * 0.82f)
                    lineTo(w * 0.90f, h * 0.22f)
                }
                // The stroke width is 16% of the canvas width, with round caps and joins.
                drawPath(
                    path = path,
                    color = contentColor,
                    style = Stroke(width = w * 0.16f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}
