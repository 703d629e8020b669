package com.garrivel.aiyiliang.ui.answer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivel.aiyiliang.ui.theme.AppColors

// Result card of one dimension: header row, optional tappable bubble,
// range bar with labels and the conclusion text.
@Composable
private fun DimCard(vm: DimVm, onSelect: (String) -> Unit) {
    // A colorHex that parseColor cannot read falls back to the theme primary colour.
    val tint: Color = parseColor(vm.colorHex) ?: MaterialTheme.colorScheme.primary
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(tint.copy(alpha = 0.10f))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the name take the leftover width, pushing the score to the end.
            Text(
                vm.name,
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp,
            )
            Text(vm.scoreText, color = tint, fontWeight = FontWeight.Bold, fontSize = 22.sp)
        }
        // 可点区间气泡：有结论时显示 ⓘ，并可点击回调展开
        if (vm.bubbleIndex >= 0 && vm.level.isNotBlank()) {
            // Keyed on vm and onSelect so the same click lambda is reused across recompositions
            // until either changes. A dimension with bubbleIndex >= 0 but a blank level shows
            // neither the bubble nor its conclusion.
            val onTap = remember(vm, onSelect) { { dimCardClick(onSelect, vm) } }
            // Clip comes before clickable so the ripple stays inside the rounded corners. The
            // click is disabled when there is no conclusion.
            Row(
                Modifier
                    .padding(top = 6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = vm.conclusion.isNotBlank(), onClick = onTap)
                    .background(tint.copy(alpha = 0.18f))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    vm.level + if (vm.conclusion.isNotBlank()) " ⓘ" else "",
                    color = tint,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        if (vm.hasRange) {
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)),
            ) {
                // fillPct is a percentage of the track, so 45 fills 0.45 of its width.
                Box(
                    Modifier
                        .fillMaxWidth(vm.fillPct / 100f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(tint),
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 5.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(vm.firstRangeLabel, color = AppColors.subtle, fontSize = 10.sp)
                // Without a last label, SpaceBetween leaves the first label alone at the start.
                if (vm.lastRangeLabel.isNotBlank()) Text(vm.lastRangeLabel, color = AppColors.subtle, fontSize = 10.sp)
            }
        }
        // 非可点维度：详全文直接折行显示，不用省略号
        if (vm.conclusion.isNotBlank() && vm.bubbleIndex < 0) {
            Text(
                vm.conclusion,
                Modifier.padding(top = 8.dp),
                color = AppColors.subtle,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }
}
