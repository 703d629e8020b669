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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivel.aiyiliang.ui.theme.AppColors

// Draws the result screen body: the summary surface, the per-dimension cards, the advice list
// and the answer details. It uses these members declared elsewhere in this file:
//   private fun pickTotal(dims: List<DimVm>): DimVm?
//   private fun MetaRow(label: String, value: String)
//   private fun DimCard(vm: DimVm, function: (String) -> Unit)
//   private fun answerPairs(archive: JsonObject, headerLabels: Map<String, String>): List<Pair<String, String>>
//   private fun parseColor(raw: String): Color?
@Composable
private fun ResultContent(
    model: ResultModel,
    headerLabels: Map<String, String>,
    showAnswers: Boolean,
    onToggleAnswers: () -> Unit,
    onOpenAiDetail: (String) -> Unit,
) {
    // May be null, and then the whole score block and its trailing spacer are skipped.
    val total = pickTotal(model.dims)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        shadowElevation = 3.dp,
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            // Header: check + 测评完成 / 测评记录
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("✓", fontSize = 17.sp, color = MaterialTheme.colorScheme.primary)
                }
                Text(
                    text = if (model.isHistory) "测评记录" else "测评完成",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 10.dp),
                )
            }

            // The patient line is omitted when the name is blank, so a new result with no patient
            // goes straight from the header to the score.
            if (model.patient.isNotBlank()) {
                Text(
                    text = "患者：${model.patient}",
                    color = AppColors.subtle,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }

            // These meta rows appear only for history records, and their values are passed through
            // without a blank check, unlike the patient line.
            if (model.isHistory) {
                MetaRow("完成时间", model.recordedTime)
                MetaRow("记录人", model.reporter)
                MetaRow("结论", model.conclusion)
            }

            Spacer(Modifier.height(18.dp))

            // Total score block
            if (total != null) {
                // If colorHex does not parse, the tint falls back to the primary colour. The same
                // tint drives the 10% background, the score and the level text.
                val tint = parseColor(total.colorHex) ?: MaterialTheme.colorScheme.primary
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(tint.copy(alpha = 0.10f))
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = total.name, color = AppColors.subtle, fontSize = 13.sp)
                        Text(
                            text = total.scoreText,
                            color = tint,
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        if (total.level.isNotBlank()) {
                            Text(text = total.level, color = tint, fontSize = 13.sp)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // Dimension cards
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Every card gets the same callback. The string it receives is decided by DimCard,
                // not here.
                model.dims.forEach { dim -> DimCard(dim, onOpenAiDetail) }
            }

            // Advices
            if (model.advices.size() > 0) {
                Spacer(Modifier.height(20.dp))
                Text(
                    text = "说明",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                // Only JSON object entries are drawn and all others are skipped. The heading above
                // depends on the raw element count, so it shows even if no entry is an object.
                model.advices.forEach { el ->
                    if (el.isJsonObject) {
                        val o = el.asJsonObject
                        Column(modifier = Modifier.padding(vertical = 5.dp)) {
                            Text(
                                text = str(o, "title"),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            // The title is always drawn, but the description line appears only
                            // when it is not blank.
                            if (str(o, "desc").isNotBlank()) {
                                Text(
                                    text = str(o, "desc"),
                                    color = AppColors.subtle,
                                    fontSize = 12.sp,
                                    lineHeight = 19.sp,
                                    modifier = Modifier.padding(top = 3.dp),
                                )
                            }
                        }
                    }
                }
            }

            // Save note
            model.saveNote?.takeIf { it.isNotBlank() }?.let { note ->
                val fail = note.contains("失败")
                // The note uses the error colour only when its text contains "失败". A null or blank
                // note draws nothing.
                Text(
                    text = note,
                    color = if (fail) MaterialTheme.colorScheme.error else AppColors.subtle,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
        }
    }

    // Keyed on the archive and the label map, so the pairs are rebuilt only when either changes.
    // This runs even when the details are hidden or the record is not history.
    val answers = remember(model.archive, headerLabels) { answerPairs(model.archive, headerLabels) }

    // Answer details (history only)
    if (model.isHistory && answers.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The whole row is the tap target, not just the arrow text.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onToggleAnswers() },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "答题明细",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        if (showAnswers) "收起 ▲" else "展开 ▼",
                        color = AppColors.subtle,
                        fontSize = 12.sp,
                    )
                }
                if (showAnswers) {
                    Spacer(Modifier.height(10.dp))
                    answers.forEach { (label, ans) ->
                        Column(
                            modifier = Modifier.padding(vertical = 6.dp),
                        ) {
                            Text(
                                label,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            // A blank answer shows "-" so every label keeps a visible value line.
                            Text(
                                text = ans.ifBlank { "-" },
                                color = AppColors.subtle,
                                fontSize = 12.sp,
                                lineHeight = 19.sp,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
