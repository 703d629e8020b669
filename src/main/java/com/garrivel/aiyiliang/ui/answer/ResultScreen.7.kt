/*
 * Lays out per-dimension results: DimCard shows one DimVm as a card with its score badge, name,
 * optional grade chip, rule and weight line and a short conclusion, while RadarChart plots a list
 * of DimVm scores on a polar grid. Both read the same DimVm fields, and the chart treats score as
 * a value from 0 to 100. DimCard holds no state and only reports taps to its caller, passing the
 * conclusion text to onTap.
 */
package com.garrivel.aiyiliang.ui.answer

import android.graphics.PointF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLDecoder
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

@Composable
private fun DimCard(vm: DimVm, onTap: (String) -> Unit) {
    val accent = AccentBlue
    // Only cards with hasDetail get a click handler, so other cards ignore taps. Both the card and
    // the trailing expand label pass the conclusion to onTap.
    val clickableMod = if (vm.hasDetail) Modifier.clickable(onClick = { onTap(vm.conclusion) }) else Modifier
    Card(modifier = clickableMod.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CardBg)) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.size(48.dp).background(accent.copy(alpha = 0.12f), CircleShape)) {
                Text(vm.score.toString(), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = accent)
            }
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(vm.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                    vm.grade?.let {
                        Spacer(Modifier.width(8.dp))
                            Text(it, fontSize = 10.sp, color = accent, modifier = Modifier.background(accent.copy(alpha = 0.1f), RoundedCornerShape(3.dp)).padding(horizontal = 4.dp, vertical = 1.dp))
                    }
                        }
                // Weight is widened to Double and formatted by trimNum before it is appended after
                // the rule and separator text.
                Text("${vm.rule} \u00b7 \u4f18\u5148 ${trimNum(vm.weight.toDouble())}", fontSize = 9.sp, color = TextMuted, modifier = Modifier.padding(top = 2.dp))
                // The conclusion is cut off after two lines, so the full text reaches the caller
                // only through onTap.
                Text(vm.conclusion, fontSize = 11.sp, color = TextSecondary, lineHeight = 16.sp, maxLines = 2, modifier = Modifier.padding(top = 4.dp))
                }
                // The label uses the same condition as the card's click handler, so it appears
                // only on cards that respond to taps.
                if (vm.hasDetail) {
                Text("\u5c55\u5f00", fontSize = 11.sp, color = AccentBlue, modifier = Modifier.clickable(onClick = { onTap(vm.conclusion) }).padding(start = 4.dp))
            }
        }
    }
}

@Composable
private fun RadarChart(dims: List<DimVm>, color: Color) {
    Canvas(modifier = Modifier.size(220.dp)) {
        // The radius leaves a 10px margin inside the square canvas, and n sets the angular step of
        // 2π/n between spokes.
        val cx = size.width / 2; val cy = size.height / 2; val radius = size.width / 2 - 10f; val n = dims.size
        // Starting at -π/2 puts the first dimension straight up, because canvas y grows downward.
        val start = -Math.PI / 2
        fun pt(angle: Double, ratio: Float) = PointF((cx + cos(angle) * radius * ratio).toFloat(), (cy + sin(angle) * radius * ratio).toFloat())
        // Draws grid rings at 25%, 50%, 75% and 100% of the radius. Looping over 0..n with i % n
        // brings each ring back to its first vertex. The outer ring is solid and slightly
        // stronger, and the inner rings are dashed 4px on and 4px off.
        for (lvl in 1..4) { val r = lvl / 4f; val p = Path(); for (i in 0..n) { val a = start + 2 * Math.PI * (i % n) / n; val pt = pt(a, r); if (i == 0) p.moveTo(pt.x, pt.y) else p.lineTo(pt.x, pt.y) }; p.close(); drawPath(p, color.copy(alpha = if (lvl == 4) 0.26f else 0.22f), style = Stroke(width = 1f, pathEffect = if (lvl == 4) null else PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f))) }
        // Draws one spoke from the center to the outer ring for each dimension.
        for (i in dims.indices) { val a = start + 2 * Math.PI * i / n; val edge = pt(a, 1f); drawLine(color.copy(alpha = 0.18f), Offset(cx, cy), Offset(edge.x, edge.y), 0.8f) }
        // Each vertex sits at score/100 of the radius, with a floor of 0.03 so that a score of
        // zero stays just off the center. With six dimensions, index 1 at score 50 lands at angle
        // -π/6, half the radius from the center.
        val data = Path(); for (i in 0..n) { val d = dims[i % n]; val a = start + 2 * Math.PI * (i % n) / n; val pt = pt(a, max(0.03f, d.score / 100f)); if (i == 0) data.moveTo(pt.x, pt.y) else data.lineTo(pt.x, pt.y) }; data.close()
        // The outline is stroked first, and then the same path is filled with a translucent tint
        // of the color.
        drawPath(data, color, style = Stroke(width = 1.8f))
        drawPath(data, color.copy(alpha = 0.16f))
        // Names are drawn only at even indices, 1.18 radii out and 3px lower, through the native
        // canvas so that Paint can center the text. With six dimensions, labels appear at indices
        // 0, 2 and 4.
        for (i in 0 until n step 2) { val a = start + 2 * Math.PI * i / n; val p = pt(a, 1.18f); val d = dims[i]; drawContext.canvas.nativeCanvas.drawText(d.name, p.x, p.y + 3f, android.graphics.Paint().apply { textAlign = android.graphics.Paint.Align.CENTER; this.color = color.toArgb(); this.textSize = 22f; isFakeBoldText = true }) }
    }
}
