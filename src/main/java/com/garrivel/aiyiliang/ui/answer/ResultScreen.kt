/*
 * Shows the result of a scale assessment, either one just answered on this device or one loaded
 * from history. ResultScreen picks the source: with a recordId it fetches the record through
 * ScaleApi and builds the model with buildHistoryModel; without one it reads the payload held by
 * ResultHolder and uses buildFreshModel. Once the model yields a scaleId, header field labels are
 * loaded on the IO dispatcher and passed down to format answers. ResultScreenBody and
 * ResultContent draw the summary, and DimCard draws each dimension. A tap on a dimension's bubble
 * travels back up as a callback that sets the text of the dialog owned by ResultScreen.
 */
package com.garrivel.aiyiliang.ui.answer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivel.aiyiliang.data.scale.DisplayText
import com.garrivel.aiyiliang.data.scale.ScaleApi
import com.garrivel.aiyiliang.ui.theme.AppColors
import com.garrivel.aiyiliang.ui.theme.AuthBackground
import com.garrivel.aiyiliang.ui.theme.GradientButton
import com.garrivel.aiyiliang.ui.theme.Ink2
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the load state, model, header labels and dialog text for the whole screen. Children get
 * plain values and callbacks, except the answer toggle state, which is created at the body call
 * and passed down.
 */
@Composable
fun ResultScreen(recordId: String?, onBack: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    // Read once on first composition, because remember has no keys; a later change to
    // ResultHolder.value is not seen by this screen.
    val localPayload = remember { ResultHolder.value }
    var remote by remember { mutableStateOf<JsonObject?>(null) }
    // Starts true only when there is a record to fetch, so a fresh result goes straight to the
    // body with no loading frame.
    var loading by remember { mutableStateOf(recordId != null) }
    var loadErr by remember { mutableStateOf<String?>(null) }

    // Keyed on recordId, so the fetch runs on entering composition and again if recordId changes.
    // The finally block clears loading whether the call returns or throws.
    LaunchedEffect(recordId) {
        if (recordId != null) {
            try {
                remote = ScaleApi.getScaleDataDetail(recordId)
            } catch (e: Exception) {
                // An exception with no message still sets a non-null error string, so the body's
                // error branch, which only tests for non-null, is taken.
                loadErr = e.message ?: "记录加载失败"
            } finally {
                loading = false
            }
        } else {
            loading = false
        }
    }

    // Worked cases: recordId set and the fetch returned gives a history model; recordId null with
    // a local payload gives a fresh model. A failed fetch, where remote stays null, or a missing
    // payload gives null, which the body shows as the empty text unless loadErr is set.
    val model = remember(remote, localPayload, recordId) {
        when {
            // The !! is needed because remote is a delegated state property, which Kotlin cannot
            // smart-cast; the null check in the same branch guards it.
            recordId != null && remote != null -> buildHistoryModel(remote!!)
            recordId == null && localPayload != null -> buildFreshModel(localPayload)
            else -> null
        }
    }

    // 按量表加载表头字段文案（无量表时为空）。
    val scaleId = model?.archive?.str("scaleId") ?: ""
    // Starts empty, so answers are formatted with raw keys until the labels arrive.
    var headerFields by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Restarts whenever scaleId changes. A blank id returns early and leaves any earlier labels in
    // place rather than clearing them.
    LaunchedEffect(scaleId) {
        if (scaleId.isBlank()) return@LaunchedEffect
        // The loader runs off the main thread. Assigning the result back changes headerLabels,
        // which is a key of the remembered answer list, so that list is rebuilt.
        headerFields = withContext(Dispatchers.IO) { loadHeaderFields(context, scaleId) }
    }

    // 提示弹框：维度结论。
    var conclusionText by remember { mutableStateOf<String?>(null) }

    // AuthBackground gives its content a BoxScope receiver, which is why the body is handed `this`
    // for its align modifier.
    AuthBackground {
        if (loading) {
            Column(
                modifier = Modifier.fillMaxSize().statusBarsPadding(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("正在加载记录…", fontSize = 24.sp, color = Ink2)
            }
        } else {
            // The answer-detail toggle is remembered inside the non-loading branch, so it starts
            // collapsed whenever this branch first composes. The lambda stores a tapped conclusion
            // so the dialog below opens.
            ResultScreenBody(model, recordId, onDone, onBack, loadErr, headerFields, remember { mutableStateOf(false) }, { conclusionText = it }, this)
        }
    }

    // Copied to a local val so the smart cast to a non-null String holds inside the dialog's text
    // lambda.
    val msg = conclusionText
    if (!msg.isNullOrBlank()) {
        // Dismissing outside the dialog and pressing the confirm button both clear the text, which
        // removes the dialog on the next recomposition.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { conclusionText = null },
            confirmButton = { androidx.compose.material3.TextButton(onClick = { conclusionText = null }) { Text("好的", fontSize = 22.sp) } },
            title = { Text("提示") },
            text = { Text(msg, fontSize = 21.sp) },
        )
    }
}

// Body shown inside the auth background: title row, result area and the finishing button.
@Composable
private fun ResultScreenBody(
    model: ResultModel?,
    recordId: String?,
    onDone: () -> Unit,
    onBack: () -> Unit,
    loadError: String?,
    headerLabels: Map<String, String>,
    expandedState: MutableState<Boolean>,
    onShowConclusion: (String) -> Unit,
    boxScope: BoxScope
) {
    // widthIn caps the column at 720dp before fillMaxSize, so on a wide screen it stays 720dp wide
    // and align(TopCenter) centres it; on a narrow screen it fills the width. The scroll modifier
    // comes after the inset padding, so the whole page scrolls, including the bottom button.
    Column(
        modifier = with(boxScope) {
            Modifier
                .widthIn(max = 720.dp)
                .fillMaxSize()
                .align(Alignment.TopCenter)
        }
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 40dp tap target holding the back glyph. It calls onBack, which is separate from
            // the bottom button's onDone.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Text("‹", color = MaterialTheme.colorScheme.onBackground, fontSize = 30.sp)
            }
            // A null model or a blank title falls back to the generic heading, so the title row
            // always has text.
            val title = model?.title?.takeIf { it.isNotBlank() } ?: "评估结果"
            Text(title, modifier = Modifier.padding(start = 6.dp), color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        when {
            // Branch order sets priority: any non-null loadError hides the result even when a
            // model is present. Loading is shown by ResultScreen before this body.
            loadError != null -> Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
            ) {
                // The message is the exception text, or the fallback string set in ResultScreen.
                Text(loadError, modifier = Modifier.padding(22.dp), color = AppColors.subtle, fontSize = 14.sp)
            }
            model == null -> {
                Text("暂无结果", color = AppColors.subtle, fontSize = 14.sp)
            }
            else -> {
                // expandedState is read here and flipped in the toggle lambda, so ResultContent
                // only receives a flag and a callback for the answer section.
                ResultContent(
                    model = model,
                    headerLabels = headerLabels,
                    showAnswers = expandedState.value,
                    onToggleAnswers = { expandedState.value = !expandedState.value },
                    onShowConclusion = onShowConclusion
                )
            }
        }
        Spacer(modifier = Modifier.height(22.dp))
        // The label depends only on whether recordId is set. Both labels call the same onDone.
        GradientButton(text = if (recordId != null) "返回" else "完成", onClick = onDone)
        Spacer(modifier = Modifier.height(30.dp))
    }
}

/**
 * Builds the model for a result just produced on this device. Scored dimensions come from the
 * payload when it holds any; otherwise the archive's result.dimensions array is used, or an empty
 * array if either level is missing. The banner takes the first matching case: no visit gives the
 * preview note, then a save error with its text embedded, then a save warning, then success; if
 * none applies there is no banner. Record time, reporter and conclusion stay empty because they
 * are only shown for history models.
 */
private fun buildFreshModel(local: ResultPayload): ResultModel {
    val archive = local.archive
    val scored = if (local.scored.size() > 0) {
        local.scored
    } else {
        archive.getAsJsonObject("result")?.getAsJsonArray("dimensions") ?: JsonArray()
    }
    val dims = engineDims(scored)
    val banner = when {
        !local.hasVisit -> "本次为量表预览作答，未关联患者随访记录"
        local.saveError != null -> "已生成结果，但上报失败：${local.saveError}"
        local.saveWarning != null -> "结果已保存，服务端返回异常（请勿重复提交）"
        local.saveOk -> "结果已同步到随访记录"
        else -> null
    }
    // isHistory false keeps the meta rows and the answer-detail section hidden in ResultContent.
    // The archive is kept so that scaleId can be read from it for the header labels.
    return ResultModel(
        title = local.scaleName.ifBlank { archive.str("title") },
        patient = local.patientName,
        dims = dims,
        advices = local.advices,
        recordedTime = "",
        reporter = "",
        conclusion = "",
        saveNote = banner,
        archive = archive,
        isHistory = false,
    )
}

/**
 * Builds the model from a fetched record. Scale fields are read from a nested scaleData object
 * when present, otherwise from the record itself, and most text fields then fall back from the
 * scale to the record. Answers come from an answers object or from parsing the answerJson string.
 * A blank string, a parse failure or a non-object result gives null, and then no answer details
 * are shown.
 */
private fun buildHistoryModel(data: JsonObject): ResultModel {
    val scale = data.getAsJsonObject("scaleData") ?: data
    val answers = data.getAsJsonObject("answers")
        ?: runCatching { JsonParser.parseString(data.str("answerJson")).asJsonObject }.getOrNull()
    val results = data.getAsJsonArray("results") ?: JsonArray()
    // Only object entries of results become dimensions. Example: valueNumeric 12, minValue 0,
    // maxValue 20 and a grade give fillPct 60, hasRange true and bubbleIndex 0, so the grade shows
    // as a bubble. A blank grade gives bubbleIndex -1, and the conclusion is printed inline
    // instead.
    val dims = results.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }.map { r ->
        val value = r.doubleOrNull("valueNumeric")
        val grade = r.str("resultGrade")
        // Missing bounds default to 0.0. A result with neither bound therefore gets min == max,
        // which means hasRange is false and no bar is drawn.
        val min = r.doubleOrNull("minValue") ?: 0.0
        val max = r.doubleOrNull("maxValue") ?: 0.0
        DimVm(
            name = r.str("indicatorName").ifBlank { "结果" },
            rawName = r.str("indicatorName"),
            scoreText = value?.trimNum() ?: "-",
            level = grade,
            conclusion = r.str("conclusion"),
            colorHex = r.str("color"),
            fillPct = pct(value ?: min, min, max),
            firstRangeLabel = rangeLabel(grade.ifBlank { "参考区间" }, min, max),
            lastRangeLabel = "",
            hasRange = min != max,
            bubbleIndex = if (grade.isBlank()) -1 else 0,
        )
    }.toMutableList()
    // Looked up in scaleData first, then at the record's top level.
    val totalScore = scale.doubleOrNull("totalScore") ?: data.doubleOrNull("totalScore")
    // When the record has no per-indicator results but has a total score, one synthetic total
    // dimension is added. It has no range and bubbleIndex -1, so its conclusion shows inline, and
    // pickTotal finds it by its exact name.
    if (dims.isEmpty() && totalScore != null) {
        dims.add(DimVm("总分", "总分", totalScore.trimNum(), scale.str("resultGrade"), scale.str("conclusion"), "", 0f, "", "", false, -1))
    }
    return ResultModel(
        title = scale.str("scaleName").ifBlank { data.str("scaleName").ifBlank { answers?.str("title").orEmpty() } }.ifBlank { "评估结果" },
        patient = scale.str("patientsName").ifBlank { data.str("patientsName") },
        dims = dims,
        advices = JsonArray(),
        recordedTime = scale.str("recordedTime").ifBlank { data.str("recordedTime") },
        reporter = scale.str("reporter").ifBlank { data.str("reporter") },
        conclusion = scale.str("conclusion").ifBlank { data.str("conclusion") },
        saveNote = null,
        archive = answers,
        isHistory = true,
    )
}

/**
 * Turns scoring-engine dimension objects into view models, dropping non-object entries. The bar
 * bounds are the smallest range min and the largest range max; max falls back to min when no range
 * has one, which makes the width zero. Example: ranges [{min 0, max 10}, {min 10, max 20}],
 * levelIndex 1 and score 12 give min 0, max 20, the second range as current, fillPct 60 and
 * bubbleIndex 1, with the first and last labels taken from the two ranges.
 */
private fun engineDims(raw: JsonArray): List<DimVm> = raw.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }.map { dim ->
    val ranges = dim.array("ranges")
    val score = dim.doubleOrNull("score")
    // A missing levelIndex, or one that is not a primitive, becomes -1, and getOrNull then yields
    // no current range.
    val levelIndex = dim.get("levelIndex")?.let { if (it.isJsonPrimitive) it.asInt else -1 } ?: -1
    val rangeObjects = ranges.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
    val min = rangeObjects.mapNotNull { it.doubleOrNull("min") }.minOrNull() ?: 0.0
    val max = rangeObjects.mapNotNull { it.doubleOrNull("max") }.maxOrNull() ?: min
    val current = rangeObjects.getOrNull(levelIndex)
    DimVm(
        name = dim.str("name").ifBlank { "结果" },
        rawName = dim.str("name"),
        scoreText = score?.trimNum() ?: "-",
        level = dim.str("level"),
        conclusion = dim.str("conclusion"),
        colorHex = current?.str("color") ?: rangeObjects.map { it.str("color") }.firstOrNull { it.isNotBlank() }.orEmpty(),
        fillPct = pct(score ?: min, min, max),
        firstRangeLabel = rangeObjects.firstOrNull()?.let { rangeLabel(it.str("label"), it.doubleOrNull("min") ?: 0.0, it.doubleOrNull("max") ?: 0.0) } ?: "",
        lastRangeLabel = if (rangeObjects.size > 1) rangeLabel(rangeObjects.last().str("label"), rangeObjects.last().doubleOrNull("min") ?: 0.0, rangeObjects.last().doubleOrNull("max") ?: 0.0) else "",
        hasRange = rangeObjects.isNotEmpty(),
        bubbleIndex = if (levelIndex in rangeObjects.indices) levelIndex else -1,
    )
}

/**
 * Chooses the dimension shown in the large total block: an exact 总分 name first, then any name
 * containing it, then the first dimension. It returns null only for an empty list. The chosen
 * dimension also keeps its own card in the list below.
 */
private fun pickTotal(dims: List<DimVm>): DimVm? =
    dims.firstOrNull { it.name == "总分" } ?: dims.firstOrNull { it.name.contains("总分") } ?: dims.firstOrNull()

/**
 * Maps value to a 0–100 fill percentage within [min, max]. Example: value 7, min 0, max 20 gives
 * width 20 and 7/20*100 = 35. Value 25 gives 125, which is clamped to 100; a value below min
 * clamps to 0.
 */
private fun pct(value: Double, min: Double, max: Double): Float {
    val width = max - min
    // A zero or negative width, from min == max or reversed bounds, returns 0 instead of dividing
    // by zero.
    if (width <= 0) return 0f
    return (((value - min) / width) * 100).coerceIn(0.0, 100.0).toFloat()
}

/**
 * Formats a range as the stripped label, a space, and the two bounds in parentheses joined by '-'.
 * A label that strips to blank leaves only the parenthesised bounds, with no leading space.
 */
private fun rangeLabel(label: String, min: Double, max: Double): String = buildString {
    val clean = DisplayText.strip(label)
    if (clean.isNotBlank()) append(clean).append(' ')
    append('(').append(min.trimNum()).append('-').append(max.trimNum()).append(')')
}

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
    onShowConclusion: (String) -> Unit,
) {
    // Null only when dims is empty, in which case the total block is skipped.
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

            if (model.patient.isNotBlank()) {
                Text(
                    text = "患者：${model.patient}",
                    color = AppColors.subtle,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }

            // Meta rows appear only for history models, and MetaRow itself hides any row whose
            // value is blank.
            if (model.isHistory) {
                MetaRow("完成时间", model.recordedTime)
                MetaRow("记录人", model.reporter)
                MetaRow("结论", model.conclusion)
            }

            Spacer(Modifier.height(18.dp))

            // Total score block
            if (total != null) {
                // A colour string that cannot be parsed falls back to the theme primary. The same
                // tint colours the block background, the score and the level.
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
                // Every dimension gets a card, including the one shown in the total block, and
                // each card receives the same conclusion callback.
                model.dims.forEach { dim -> DimCard(dim, onShowConclusion) }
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
                // Non-object advice entries are skipped, and the description line appears only
                // when desc is non-blank.
                model.advices.forEach { el ->
                    if (el.isJsonObject) {
                        val o = el.asJsonObject
                        Column(modifier = Modifier.padding(vertical = 5.dp)) {
                            Text(
                                text = o.str("title"),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            if (o.str("desc").isNotBlank()) {
                                Text(
                                    text = o.str("desc"),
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
                // The text turns red when the note contains the failure word. Of the banners
                // buildFreshModel builds, only the save-error one contains that word in its fixed
                // text.
                Text(
                    text = note,
                    color = if (fail) MaterialTheme.colorScheme.error else AppColors.subtle,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
        }
    }

    // Built for every model but shown only for history ones. Remembering on headerLabels rebuilds
    // the strings when the labels load, because serializeAnswer uses them to format header
    // entries.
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
                // The whole header row toggles the section. The flag lives in ResultScreen, so it
                // survives recompositions of this composable.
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
                    // Each pair holds the question label and its formatted answer from
                    // answerPairs.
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

// A row that shows a label and its value side by side and draws nothing when the
// value is blank.
@Composable
private fun MetaRow(label: String, value: String) {
    if (value.isBlank()) return
    // The label box is fixed at 64dp wide so values line up across rows; the value takes the
    // remaining width and wraps.
    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
        Text(
            label,
            color = AppColors.subtle,
            fontSize = 12.sp,
            modifier = Modifier.size(64.dp, 20.dp)
        )
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
            fontSize = 12.sp,
            lineHeight = 19.sp,
            modifier = Modifier.weight(1f)
        )
    }
}

// Result card of one dimension: header row, optional tappable bubble,
// range bar with labels and the conclusion text.
@Composable
private fun DimCard(vm: DimVm, onShowConclusion: (String) -> Unit) {
    // A blank or unparseable colour falls back to the theme primary. The tint is used at 10% alpha
    // for the card, 18% for the bubble, and at full strength for the score and the bar fill.
    val tint: Color = parseColor(vm.colorHex) ?: MaterialTheme.colorScheme.primary
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(tint.copy(alpha = 0.10f))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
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
            // Keyed on vm and onShowConclusion so the same click lambda is reused across recompositions
            // until either changes. A dimension with bubbleIndex >= 0 but a blank level shows
            // neither the bubble nor its conclusion.
            val onTap = remember(vm, onShowConclusion) { { dimCardClick(onShowConclusion, vm) } }
            // clip comes before clickable and background, so both the ripple and the fill follow
            // the rounded corners. The bubble is clickable only when there is a conclusion to
            // show, which matches the ⓘ marker added to its text.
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
            // The track and the fill share height and corner radius. The fill width is fillPct as
            // a fraction, e.g. 35 gives 0.35 of the track, and 0 gives an empty bar.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)),
            ) {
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
                // SpaceBetween keeps firstRangeLabel at the start and pushes lastRangeLabel, when
                // present, to the end.
                Text(vm.firstRangeLabel, color = AppColors.subtle, fontSize = 10.sp)
                if (vm.lastRangeLabel.isNotBlank()) Text(vm.lastRangeLabel, color = AppColors.subtle, fontSize = 10.sp)
            }
        }
        // 非可点维度：详全文直接折行显示，不用省略号
        if (vm.conclusion.isNotBlank() && vm.bubbleIndex < 0) {
            // Only dimensions without a bubble print the conclusion here. Bubble dimensions send
            // it to the dialog instead, so it does not appear twice.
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

// 点按区间气泡：把该维度的结论交给回调（由页面弹框显示）。
private fun dimCardClick(onShowConclusion: (String) -> Unit, vm: DimVm) = onShowConclusion(vm.conclusion)

/**
 * Draws a small label on a 10% tint of its accent colour. The background is applied before the
 * padding, so the padding lies inside the coloured rounded shape.
 */
@Composable
private fun Pill(text: String, accent: Color) {
    Text(text, fontSize = 11.sp, color = accent, modifier = Modifier.background(accent.copy(alpha = 0.10f), RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 4.dp))
}

/**
 * Turns the archive's items array into (label, answer text) pairs for the detail list. A null
 * archive gives an empty list, non-object items are dropped, and the label falls back from title
 * to questionId.
 */
private fun answerPairs(archive: JsonObject?, headerLabels: Map<String, String>): List<Pair<String, String>> {
    if (archive == null) return emptyList()
    return archive.array("items").mapNotNull { el ->
        val obj = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        val label = obj.str("title").ifBlank { obj.str("questionId") }
        label to serializeAnswer(obj.get("answer"), headerLabels)
    }
}

/**
 * Formats one stored answer by trying shapes in a fixed order and returning at the first match: a
 * label with an optional score, a values array, extras.rows, an object value, then a scalar value
 * with a unit. A null answer gives a dash, and anything else is returned as its JSON text.
 */
private fun serializeAnswer(ans: JsonElement?, headerLabels: Map<String, String>): String {
    if (ans == null || ans.isJsonNull) return "-"
    // A non-object answer is returned as Gson's JSON text, so a string primitive keeps its quotes.
    val obj = ans.takeIf { it.isJsonObject }?.asJsonObject ?: return ans.toString()
    // Example: label A with score 2 gives A followed by the trimmed score and the points word in
    // full-width parentheses. Without a score, only the label is returned.
    obj.get("label")?.takeIf { it.isJsonPrimitive }?.asString?.let { label ->
        val s = obj.doubleOrNull("score")
        return if (s != null) "$label（${trimNum(s)} 分）" else label
    }
    // 多个 value
    obj.getAsJsonArray("values")?.let { vs ->
        return vs.map { el -> el.takeIf { it.isJsonObject }?.asJsonObject?.str("label") ?: if (el.isJsonPrimitive) el.asString else "" }.joinToString("、")
    }
    // extras.rows
    obj.getAsJsonObject("extras")?.getAsJsonArray("rows")?.let { rows ->
        val out = mutableListOf<String>()
        // The optional header becomes one line ahead of the rows. Its non-null, non-blank entries
        // each appear as the label from headerLabels, or the raw key, then a colon and the value
        // run through safeDecode, separated by full-width spaces.
        obj.getAsJsonObject("extras")?.getAsJsonObject("header")?.let { header ->
            val hdr = header.entrySet().filter { !it.value.isJsonNull && !(it.value.isJsonPrimitive && it.value.asString.isBlank()) }
                .joinToString("　") { "${headerLabels[it.key] ?: it.key}：${safeDecode(if (it.value.isJsonPrimitive) it.value.asString else it.value.toString())}" }
            if (hdr.isNotBlank()) out.add(hdr)
        }
        for (r in rows) {
            val row = r.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val head = listOf(row.str("group"), row.str("label")).filter { it.isNotBlank() }.joinToString("·")
            val parts = mutableListOf<String>()
            row.str("record").takeIf { it.isNotBlank() }?.let { parts.add("记录：$it") }
            row.get("score")?.takeIf { !it.isJsonNull }?.let { parts.add("评分：${it.asString}") }
            out.add("$head ${parts.joinToString("　")}")
        }
        // The header line and the row lines are joined with newlines, so the answer text spans
        // several lines.
        return out.joinToString("\n")
    }
    // value（多字段）
    obj.get("value")?.takeIf { it.isJsonObject }?.asJsonObject?.let { v ->
        return v.entrySet().joinToString("\n") { "${mapOf("timeUsed" to "用时(秒)", "wrongCount" to "错误", "liftCount" to "抬笔次数", "promptCount" to "提示次数", "arrival1" to "第1分钟到达", "arrival2" to "第2分钟到达", "arrival3" to "第3分钟到达", "connectedCount" to "已连接", "totalNodes" to "节点总数", "correct" to "正确", "wrong" to "错误", "filledCount" to "已填格数", "finishedEarly" to "提前完成", "timeCost" to "用时(秒)", "totalScore" to "总分")[it.key] ?: it.key}：${if (it.value.isJsonNull) "-" else it.value.toString()}" }
    }
    // 单元+数值
    val unit = obj.str("unit")
    // Handles a scalar value. A non-blank unit is appended after a space, e.g. value 5 with unit s
    // gives "5 s".
    obj.get("value")?.takeIf { !it.isJsonNull }?.let { v ->
        var s = v.asString
        if (unit.isNotBlank()) s += " $unit"
        return s
    }
    // Reached when the object matches none of the known shapes.
    return ans.toString()
}

// Keeps the raw text when decoding fails or yields replacement characters.
private fun safeDecode(s: String): String = if (!s.contains('%')) s else runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s).let { if (!it.contains('\ufffd')) it else s }

/**
 * Only #-prefixed strings are tried. The platform parser accepts forms such as #RRGGBB and
 * #AARRGGBB and throws on anything else; runCatching turns that into null, so callers use their
 * fallback tint.
 */
private fun parseColor(s: String): Color? {
    if (!s.startsWith("#")) return null
    return runCatching { Color(android.graphics.Color.parseColor(s)) }.getOrNull()
}
