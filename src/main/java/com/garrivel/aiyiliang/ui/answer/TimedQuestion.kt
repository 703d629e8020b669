/*
 * Runs a timed symbol-to-digit task inside a Compose screen. The question's timed block supplies a
 * grid size, a duration and a key table pairing digits with symbols, and a list of per-cell
 * symbols is built from them. Each keypad tap fills the next cell in grid order, and every change
 * is pushed to onAnswer as a JSON object with the cells, counts and timing flags. The phase moves
 * from ready to running to done, driven by startTest, the last keystroke or a wall-clock countdown
 * effect. A prior answer is parsed back into the fills and flags when the question is first shown.
 */
package com.garrivel.aiyiliang.ui.answer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.garrivel.aiyiliang.ui.theme.AppColors
import com.garrivel.aiyiliang.ui.theme.GradientButton
import kotlinx.coroutines.delay

/** 限时符号-数字替换题：按 keyTable 将符号转为数字，限时作答。
 *  吐出包含 cells（每格记录 r/c/digit/t 时刻）+ timeUsed/finishedEarly/timeUp/filledCount 及正确数/错误数的本量表答案。 */
@Composable
fun TimedQuestion(
    question: JsonObject,
    answer: JsonElement?,
    onAnswer: (JsonElement?) -> Unit,
) {
    // A missing timed block falls back to 90 seconds on an 8×15 grid, and the key table is then
    // empty.
    val timed = question.getAsJsonObject("timed")
    val duration = timed?.intOr("duration", 90) ?: 90
    val rows = timed?.intOr("rows", 8) ?: 8
    val cols = timed?.intOr("cols", 15) ?: 15
    val keyTable = remember(question) { parseKeyTable(timed) }
    // Cells whose symbol resolves to null are left out, so items can be shorter than rows*cols
    // while each item keeps its grid index r*cols+c.
    val items = remember(question) { buildTimedItems(timed, rows, cols, keyTable) }
    val correctMap = remember(items) { items.associate { it.index to it.symbol } }
    // Reverses the key table to map symbol to digit; if a symbol appears twice, associate keeps
    // the later digit.
    val symbolToDigit = remember(keyTable) { keyTable.associate { it.second to it.first } }
    val tips = question.stringList("adminPoints")
    // Any JSON object counts as a restored answer, even one with no cells, so started becomes true
    // whenever a prior answer object exists.
    val restored = remember(question) { parseTimedAnswer(answer) }

    var started by remember(question) { mutableStateOf(restored != null) }
    var phase by remember(question) {
        // A restored answer with neither flag set, meaning it was left mid-run, reopens on the
        // start screen rather than resuming.
        mutableStateOf(if (restored?.timeUp == true || restored?.finishedEarly == true) "done" else "ready")
    }
    val fills = remember(question) { mutableStateListOf<TimedFill>().apply { restored?.fills?.let { addAll(it) } } }
    // The countdown is not restored; it always starts from the full duration and is reset again in
    // startTest.
    var secondsLeft by remember(question) { mutableIntStateOf(duration) }
    var timeUsed by remember(question) { mutableIntStateOf(restored?.timeUsed ?: 0) }
    var finishedEarly by remember(question) { mutableStateOf(restored?.finishedEarly == true) }
    var timeUp by remember(question) { mutableStateOf(restored?.timeUp == true) }
    // Wall-clock start time in milliseconds; the countdown and every fill stamp are measured from
    // it, so it must be set before the phase becomes running.
    var startedAt by remember { mutableLongStateOf(0L) }

    // 格位符号对应的数字与所填数字一致即为正确
    fun correctCount(): Int =
        fills.count { f -> correctMap[f.r * cols + f.c]?.let { symbolToDigit[it] } == f.digit }

    // While running, the emitted timeUsed stays 0, because it is only set on the last fill or on
    // time-up. Example: 120 items, 40 fills, 35 correct gives wrong 5 and remainingCount 80.
    fun emitAnswer() {
        val correct = correctCount()
        val wrong = fills.size - correct
        val out = JsonObject().apply {
            add("cells", JsonArray().apply {
                fills.forEach { f ->
                    add(JsonObject().apply {
                        addProperty("r", f.r); addProperty("c", f.c)
                        addProperty("digit", f.digit); addProperty("t", f.t)
                    })
                }
            })
            addProperty("filledCount", fills.size)
            addProperty("remainingCount", items.size - fills.size)
            addProperty("timeUsed", timeUsed)
            addProperty("finishedEarly", finishedEarly)
            addProperty("timeUp", timeUp)
            addProperty("correct", correct)
            addProperty("wrong", wrong)
        }
        onAnswer(out)
    }

    // Setting phase to running restarts the LaunchedEffect below, which reads startedAt, so the
    // clock always restarts from zero and earlier fills are discarded.
    fun startTest() {
        fills.clear()
        started = true
        phase = "running"
        secondsLeft = duration; timeUsed = 0; finishedEarly = false; timeUp = false
        startedAt = System.currentTimeMillis()
    }

    // The target cell is never chosen by the user: it is items[fills.size], so cells fill strictly
    // in item order, and input outside the running phase or past the last item is ignored.
    fun inputDigit(d: Int) {
        if (phase != "running" || fills.size >= items.size) return
        val item = items[fills.size]
        // Milliseconds since start, stored as the fill's t field.
        val stamp = System.currentTimeMillis() - startedAt
        fills.add(TimedFill(item.r, item.c, d, stamp))
        if (fills.size >= items.size) {
            // Whole seconds, truncated and capped at the duration; for example, 45,900 ms gives
            // 45.
            timeUsed = minOf(duration, ((System.currentTimeMillis() - startedAt) / 1000L).toInt())
            finishedEarly = true
            // Leaving running cancels the countdown effect, so time-up cannot fire after an early
            // finish.
            phase = "done"
        }
        emitAnswer()
    }

    // Only the most recent fill can be removed; because the target cell comes from fills.size, the
    // next digit goes back into that same cell.
    fun eraseLast() {
        if (phase != "running" || fills.isEmpty()) return
        fills.removeAt(fills.lastIndex)
        emitAnswer()
    }

    // 倒计时
    LaunchedEffect(phase) {
        // Each phase change cancels the previous run of this effect; only the running phase starts
        // the polling loop.
        if (phase != "running") return@LaunchedEffect
        while (true) {
            delay(250)
            // Remaining time is recomputed from the wall clock on each 250 ms tick, so delays in
            // the coroutine do not add up. Example: with a 90 s duration, once 90 s have elapsed,
            // left is 0 and the test ends with timeUsed set to 90.
            val elapsed = ((System.currentTimeMillis() - startedAt) / 1000L).toInt()
            val left = duration - elapsed
            if (left <= 0) {
                secondsLeft = 0; timeUsed = duration; timeUp = true; phase = "done"
                emitAnswer()
                break
            }
            secondsLeft = left
        }
    }

    // Start screen. The early return keeps the timer, keypad and grid out of composition until
    // startTest runs. A restored run with fills offers a restart that clears them.
    if (!started || phase == "ready") {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (tips.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    tips.forEach { tip ->
                        Text(text = "· $tip", color = AppColors.subtle,
                            fontSize = 12.sp, lineHeight = 18.sp)
                    }
                }
            }
            Text(text = "请将设备交给患者；准备好后点击开始，计时立即启动。",
                color = AppColors.subtle, fontSize = 13.sp, lineHeight = 20.sp)
            GradientButton(
                text = if (fills.isEmpty()) "开始测验" else "重新测试（清空已作答）",
                onClick = { startTest() },
            )
        }
        return
    }

    val primary = MaterialTheme.colorScheme.primary
    val onSurface = MaterialTheme.colorScheme.onSurface
    val glassBorder = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)
    // The erase key is only enabled while running with at least one fill, matching the guard in
    // eraseLast.
    val canErase = phase == "running" && fills.isNotEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // 计时区
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the seconds remaining while running and the recorded time used afterwards.
            val shown = if (phase == "running") secondsLeft else timeUsed
            Text(
                text = (if (phase == "running") "剩余 " else "已用时 ") + "$shown 秒",
                color = if (phase == "running" && secondsLeft <= 10)
                    MaterialTheme.colorScheme.error else primary,
                fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            Text(text = "${fills.size} / ${items.size} 格",
                color = AppColors.subtle, fontSize = 13.sp)
        }
        // keyTable 列头
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // One equal-width column per key-table entry, each showing the symbol above its digit.
            keyTable.forEach { kt ->
                Column(modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    SdmtSymbol(symbol = kt.second, color = onSurface,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f))
                    Text(kt.first.toString(), color = AppColors.subtle, fontSize = 11.sp)
                }
            }
        }
        // 当前题符号区
        if (phase == "running") {
            // This is null once every item is filled, or when there are no items at all. With an
            // empty grid, input is ignored and the test only ends on time-up.
            val cur = items.getOrNull(fills.size)
            Surface(modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp), color = glassBorder) {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center) {
                    if (cur == null) {
                        Text("已全部完成", color = primary, fontSize = 15.sp)
                    } else {
                        SdmtSymbol(symbol = cur.symbol, color = primary,
                            modifier = Modifier.size(88.dp))
                    }
                }
            }
        } else {
            // 结算小结
            val correct = correctCount()
            Surface(modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = primary.copy(alpha = 0.08f)) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(
                        text = if (timeUp) "时间到，作答结束" else "全部符号已完成",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "正确 $correct 格 · 错误 ${fills.size - correct} 格 · 用时 $timeUsed 秒",
                        color = AppColors.subtle, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    Text(
                        text = "正确数 / 错误数 / 用时将作为本量表结果上报。",
                        color = AppColors.subtle, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
        // 数字键盘（1–9 网格 + 退格）
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (row in 0..2) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    for (col in 1..3) {
                        // Rows 0 to 2 and columns 1 to 3 give digits 1 through 9, for example row
                        // 2, column 3 gives 9. There is no key for 0.
                        val d = row * 3 + col
                        KeypadKey(label = "$d", enabled = phase == "running",
                            modifier = Modifier.weight(1f), onClick = { inputDigit(d) })
                    }
                }
            }
            KeypadKey(label = "⌫ 退格", enabled = canErase,
                modifier = Modifier.fillMaxWidth(), onClick = { eraseLast() })
        }
    }
}

/** 键盘单键：淡底按钮；点击/启用态由调用方给。 */
@Composable
private fun KeypadKey(label: String, enabled: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The clip comes before clickable so the press ripple stays within the rounded shape; disabled
    // keys get a fainter fill and dimmed text.
    Surface(
        modifier = modifier.height(50.dp).clip(RoundedCornerShape(14.dp)).clickable(enabled = enabled) { onClick() },
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 0.06f else 0.03f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(text = label,
                color = if (enabled) MaterialTheme.colorScheme.onSurface else AppColors.subtle.copy(alpha = 0.5f),
                fontSize = 19.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        }
    }
}

/** 符号绘制：按 100×100 坐标作图，再按画布尺寸缩放。 */
@Composable
private fun SdmtSymbol(symbol: String, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Scale factor from the 100-unit design box to the shorter canvas side. For example, a 176
        // px canvas gives s = 1.76 and a stroke of about 15.8 px.
        val s = minOf(size.width, size.height) / 100f
        val sw = 9f * s
        val style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
            color, start = Offset(x1 * s, y1 * s), end = Offset(x2 * s, y2 * s),
            strokeWidth = sw, cap = StrokeCap.Round)
        fun circle(cx: Float, cy: Float, r: Float) = drawCircle(
            color, radius = r * s, center = Offset(cx * s, cy * s), style = style)
        // Symbol ids not listed here fall through to a 50-unit square outline.
        when (symbol) {
            "sdmt-cup" -> drawArc(
                color, startAngle = -65f, sweepAngle = -130f, useCenter = false,
                topLeft = Offset(28f * s, 20f * s), size = Size(60f * s, 60f * s), style = style,
            )
            "sdmt-cross" -> { line(28f, 28f, 72f, 72f); line(72f, 28f, 28f, 72f) }
            "sdmt-infinity" -> { circle(36f, 50f, 14f); circle(64f, 50f, 14f) }
            "sdmt-fork" -> { line(22f, 50f, 78f, 24f); line(22f, 50f, 78f, 76f) }
            "sdmt-bars2" -> { line(25f, 38f, 75f, 38f); line(25f, 62f, 75f, 62f) }
            "sdmt-bars3" -> { line(25f, 32f, 75f, 32f); line(25f, 50f, 75f, 50f); line(25f, 68f, 75f, 68f) }
            "sdmt-caret" -> {
                val path = Path().apply {
                    moveTo(26f * s, 72f * s); lineTo(50f * s, 28f * s); lineTo(74f * s, 72f * s)
                }
                drawPath(path, color, style = style)
            }
            "sdmt-cupbar" -> {
                // Same arc as the plain cup, drawn slightly smaller and lower, with a horizontal
                // bar drawn across its middle.
                drawArc(
                    color, startAngle = -65f, sweepAngle = -130f, useCenter = false,
                    topLeft = Offset(28f * s, 22f * s), size = Size(56f * s, 56f * s), style = style,
                )
                line(22f, 50f, 86f, 50f)
            }
            "sdmt-star" -> { line(26f, 50f, 74f, 50f); line(50f, 26f, 50f, 74f); line(33f, 33f, 67f, 67f); line(67f, 33f, 33f, 67f) }
            else -> drawRect(color, topLeft = Offset(25f * s, 25f * s), size = Size(50f * s, 50f * s), style = style)
        }
    }
}

/**
 * Keeps the order of the array; entries that are not objects, or that lack a primitive digit or
 * symbol, are skipped, and duplicates are kept.
 */
private fun parseKeyTable(timed: JsonObject?): List<Pair<Int, String>> {
    val arr = timed?.getAsJsonArray("keyTable") ?: return emptyList()
    val out = mutableListOf<Pair<Int, String>>()
    for (el in arr) {
        val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: continue
        val d = o.get("digit")?.takeIf { it.isJsonPrimitive }?.asInt ?: continue
        val s = o.get("symbol")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
        out.add(d to s)
    }
    return out
}

/** 构造逐格符号：sequence 长度与网格一致时按序取符号，否则按 keyTable 变换生成。 */
private fun buildTimedItems(timed: JsonObject?, rows: Int, cols: Int,
    keyTable: List<Pair<Int, String>>): List<TimedItem> {
    val seq = timed?.getAsJsonArray("sequence")
    // The sequence is used only when its length equals rows*cols exactly; any other length falls
    // back to the generated pattern.
    val hasSeq = seq != null && seq.size() == rows * cols
    val items = mutableListOf<TimedItem>()
    for (r in 0 until rows) {
        for (c in 0 until cols) {
            val index = r * cols + c
            val symbol = if (hasSeq) {
                // A JSON null in the sequence leaves that cell without an item.
                seq!!.get(index)?.takeIf { !it.isJsonNull }?.asString
            } else if (keyTable.isEmpty()) {
                null
            } else {
                // Deterministic fallback pattern; the modulo keeps the index within the table
                // size. Example: r=1, c=2 with 9 entries gives (5+6+2)%9 = 4.
                keyTable.getOrNull((r * 5 + c * 3 + r * c) % keyTable.size)?.second
            }
            if (symbol != null) items.add(TimedItem(index, r, c, symbol))
        }
    }
    return items
}

/**
 * Cells lacking a primitive r, c or digit are dropped, and a missing t becomes 0. Flags and
 * timeUsed default to false and 0.
 */
private fun parseTimedAnswer(answer: JsonElement?): TimedRestore? {
    val obj = answer?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
    val cells = obj.getAsJsonArray("cells") ?: JsonArray()
    val fills = cells.mapNotNull { el ->
        val cell = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        val r = cell.get("r")?.takeIf { it.isJsonPrimitive }?.asInt ?: return@mapNotNull null
        val c = cell.get("c")?.takeIf { it.isJsonPrimitive }?.asInt ?: return@mapNotNull null
        val d = cell.get("digit")?.takeIf { it.isJsonPrimitive }?.asInt ?: return@mapNotNull null
        val t = cell.get("t")?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L
        TimedFill(r, c, d, t)
    }
    return TimedRestore(fills, obj.intOr("timeUsed", 0),
        obj.boolOr("finishedEarly"), obj.boolOr("timeUp"))
}

/**
 * Returns def when the key is absent or holds an object, array or JSON null.
 */
private fun JsonObject.intOr(key: String, def: Int): Int =
    get(key)?.takeIf { it.isJsonPrimitive }?.asInt ?: def

private fun JsonObject.boolOr(key: String): Boolean =
    get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

/**
 * Non-primitive elements are dropped, and a missing array yields an empty list.
 */
private fun JsonObject.stringList(key: String): List<String> =
    getAsJsonArray(key)?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString } ?: emptyList()
