/*
 * Runs a timed connect-the-nodes test in Compose and reports it as a JSON answer. Nodes from the
 * question's "graphic" object are fitted into a design space 1000 units wide, and an expected
 * order is built that alternates box and circle shapes by ascending number. Drag events are
 * converted from pixels into design units and tested against the next expected node, then recorded
 * as connections, wrong hits or pen lifts while a polling effect counts down wall-clock time.
 * Every change goes through emit(), which rebuilds the whole answer for onAnswer. A previously
 * saved answer is parsed back to restore counters, connections and the finished state.
 */
package com.garrivel.aiyiliang.ui.answer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.garrivel.aiyiliang.ui.theme.AppColors
import com.garrivel.aiyiliang.ui.theme.GradientButton
import kotlinx.coroutines.delay

// 连线题：设备交给患者，点击"开始测验"（或直接开始拖动）后开始计时，患者在 Canvas 中从起点按顺序拖动连线；
// 连错只计数不连入，拖动中未连上任何节点就抬笔计一次抬笔。全部连完或时间到自动结束，并上报用时/错误/抬笔/提示次数等。

@Composable
fun GraphQuestion(question: JsonObject, saved: JsonElement?, onAnswer: (JsonElement) -> Unit) {
    // graphic may be absent, in which case every read below falls back to its default and no nodes
    // are laid out.
    val graphic = question.getAsJsonObject("graphic")
    val part = graphic?.get("part")?.takeIf { it.isJsonPrimitive }?.asString ?: "A"
    // Duration is in seconds; without a value, part "B" gets 300 and every other part 150.
    val duration = graphic?.get("duration")?.takeIf { it.isJsonPrimitive }?.asInt ?: if (part == "B") 300 else 150
    // Aspect is width over height and must exceed 0.1; for example, aspect 0.8 gives designH =
    // 1000 / 0.8 = 1250 design units.
    val aspect = graphic?.get("aspect")?.takeIf { it.isJsonPrimitive }?.asFloat?.takeIf { it > 0.1f } ?: 0.7762f
    val designW = GRAPH_DESIGN_W
    val designH = designW / aspect

    // Layout is recomputed only when the question object changes, and the expected order and icons
    // only when the node list does.
    val nodes = remember(question) { layoutNodes(graphic, designW, designH) }
    // expected holds positions in nodes (node indices), not the printed node numbers.
    val expected = remember(nodes) { buildExpectedSeq(nodes) }
    val startIcon = remember(nodes) { buildIcon(nodes, expected, true, designW, designH) }
    val endIcon = remember(nodes) { buildIcon(nodes, expected, false, designW, designH) }
    val adminPoints = question.stringList("adminPoints")
    val measurer = rememberTextMeasurer()

    val restore = remember(question) { parseGraphAnswer(saved) }
    // A saved answer counts as finished if it ended early, timed out or used any time; otherwise
    // the test starts again from "ready". Counters, arrival times and the connected nodes (always the
    // first connectedCount of the expected sequence) are restored, so a later edit re-sends them.
    val finishedSaved = restore?.let { it.finishedEarly || it.timeUp || it.timeUsed > 0 } ?: false
    // Status moves from "ready" to "running" to "done", and nothing in this code moves it back out
    // of "done".
    var status by remember(question) { mutableStateOf(if (finishedSaved) "done" else "ready") }
    // remaining is shown only while running and is written only by the timer loop below.
    var remaining by remember(question) { mutableIntStateOf(duration) }
    var timeUsed by remember(question) { mutableIntStateOf(restore?.timeUsed ?: 0) }
    var wrongCount by remember(question) { mutableIntStateOf(restore?.wrongCount ?: 0) }
    var liftCount by remember(question) { mutableIntStateOf(restore?.liftCount ?: 0) }
    // The prompt count is kept as text so the field can be empty; emit() parses it, and an empty
    // or unparsable value is sent as 0.
    var promptText by remember(question) { mutableStateOf((restore?.promptCount ?: 0).toString()) }
    var finishedEarly by remember(question) { mutableStateOf(restore?.finishedEarly ?: false) }
    var timeUp by remember(question) { mutableStateOf(restore?.timeUp ?: false) }

    // startTs is not keyed to the question and stays 0 until ensureRunning sets it, so restored
    // answers never read it.
    var startTs by remember { mutableLongStateOf(0L) }
    // take() caps the restored count at the sequence length, so a saved connectedCount larger than
    // expected restores every node.
    val connected = remember(question) { mutableStateListOf<Int>().apply { addAll(expected.take(restore?.connectedCount ?: 0)) } }
    // The first line pairs the first node with itself, and each later line joins consecutive
    // connected nodes, the same pairs the drag handler adds live.
    val linesArr = remember(question) { mutableStateListOf<Pair<Int, Int>>().apply { connected.forEachIndexed { k, i -> add((if (k > 0) connected[k - 1] else i) to i) } } }
    // Arrival times are milliseconds since the start, one per connected node, in connection order.
    val timesArr = remember(question) { mutableStateListOf<Long>().apply { addAll(restore?.arrivalTimes.orEmpty()) } }

    // 交互临时态，由 Canvas 读取，变更时触发重绘
    var trail by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // draggingFrom is the previous pointer position in design units; hit testing uses the segment
    // from it to the new position, so a fast move across a node still hits it.
    var draggingFrom by remember { mutableStateOf<Offset?>(null) }
    // Set once a stroke makes a correct connection; when the stroke ends with this still false,
    // one lift is counted, even if the stroke only crossed wrong nodes. A cancelled drag counts
    // nothing.
    var drawnOk by remember { mutableStateOf(false) }
    // Wrong nodes already counted in the current stroke; it is cleared at each drag start and each
    // correct connection, so crossing the same wrong node repeatedly within one stroke adds one
    // error.
    var hitFlash by remember { mutableStateOf<Set<Int>>(emptySet()) }

    // Builds a full snapshot from current state on each call, so onAnswer always receives every
    // field rather than a delta.
    fun emit() {
        onAnswer(
            JsonObject().apply {
                addProperty("timeUsed", timeUsed)
                addProperty("wrongCount", wrongCount)
                addProperty("liftCount", liftCount)
                // Negative values are clamped to 0, and non-numeric ones become 0.
                addProperty("promptCount", promptText.trim().toIntOrNull()?.coerceAtLeast(0) ?: 0)
                addProperty("connectedCount", connected.size)
                addProperty("totalNodes", expected.size)
                val arr = JsonArray(); timesArr.forEach { arr.add(it) }; add("arrivalTimes", arr)
                addProperty("arrival1", minuteArrivals(timesArr, part, 1))
                addProperty("arrival2", minuteArrivals(timesArr, part, 2))
                addProperty("arrival3", minuteArrivals(timesArr, part, 3))
                addProperty("finishedEarly", finishedEarly)
                addProperty("timeUp", timeUp)
            }
        )
    }

    // While running, whole elapsed seconds are truncated and capped at maxSec, so 152.7 s with
    // maxSec 150 records 150. From "ready" the time is 0, and from "done" it is kept. Setting
    // "done" removes drag handling and cancels the timer effect.
    fun stopTimer(maxSec: Int) {
        if (status == "running") timeUsed = minOf(maxSec, ((System.currentTimeMillis() - startTs) / 1000).toInt())
        else if (status == "ready") timeUsed = 0
        status = "done"
    }
    // Reached when the last expected node is connected; it marks the answer as completed before
    // stopping the clock.
    fun finishEarly() { finishedEarly = true; stopTimer(duration); emit() }
    // Only "ready" starts the clock, so both the start button and the first drag can call this
    // without restarting time.
    fun ensureRunning() {
        if (status != "ready") return
        startTs = System.currentTimeMillis()
        status = "running"
    }

    // 定时到 0 结束
    LaunchedEffect(status) {
        // The effect restarts on every status change and exits at once unless running; a change to
        // "done" from any path cancels a running loop because its key changed.
        if (status != "running") return@LaunchedEffect
        delay(250)
        while (true) {
            // Remaining time is derived from the wall clock on every tick rather than decremented,
            // so loop delays cannot accumulate. Example: duration 150 and 37.9 s elapsed give 37,
            // so left is 113.
            val elapsed = ((System.currentTimeMillis() - startTs) / 1000).toInt()
            val left = duration - elapsed
            if (left <= 0) {
                // Time-up records the full duration as time used and emits before leaving the
                // loop.
                remaining = 0; timeUsed = duration; timeUp = true; status = "done"; emit(); break
            }
            remaining = left
            delay(250)
        }
    }

    // A background luminance below 0.5 is treated as a dark theme for node fills and icon colours.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val accent = MaterialTheme.colorScheme.primary
    val onSurface = MaterialTheme.colorScheme.onSurface
    val startColor = Color(if (isDark) 0xFF4CD964 else 0xFF28A745)
    val endColor = Color(if (isDark) 0xFFE0905A else 0xFFC46A2E)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // ── 顶部：开始前显示说明+开始；开始后显示计时 ──
        if (status == "ready") {
            if (adminPoints.isNotEmpty()) Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                adminPoints.forEach { Text("· $it", color = AppColors.subtle, fontSize = 12.sp, lineHeight = 18.sp) }
            }
            Text(
                "请将设备交给患者。准备好后点击开始，计时立即启动（限时 $duration 秒），患者从起点开始连线。",
                color = AppColors.subtle, fontSize = 13.sp, lineHeight = 20.sp
            )
            GradientButton("开始测验", onClick = { ensureRunning() })
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (status == "running") "剩余 $remaining 秒" else "用时 $timeUsed 秒",
                    color = if (status == "running" && remaining <= 10) MaterialTheme.colorScheme.error else accent,
                    fontSize = 19.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.weight(1f))
                // This stop path does not set finishedEarly, so on restore it counts as finished
                // only through timeUsed > 0; a stop within the first second records 0 and restores
                // as "ready".
                if (status == "running") Surface(
                    modifier = Modifier.clickable { stopTimer(duration); emit() },
                    shape = RoundedCornerShape(15.dp), color = accent.copy(alpha = 0.1f)
                ) { Text("完成", Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = accent, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
            }
        }

        // ── Canvas 棋盘 ──
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The canvas shares the design aspect ratio, so its pixel height over width equals
            // designH over designW, and one scale factor serves both axes.
            val canvasMod = Modifier
                .fillMaxWidth()
                .widthIn(max = 560.dp)
                .aspectRatio(aspect)
                .then(
                    if (status != "done") Modifier.pointerInput(nodes) {
                        // detectDragGestures waits for touch slop before onDragStart, so a plain
                        // tap neither starts the timer nor counts a lift.
                        detectDragGestures(
                            onDragStart = { off ->
                                ensureRunning()
                                val dp = toDesign(off, size.width.toFloat(), designW)
                                drawnOk = false
                                hitFlash = emptySet()
                                draggingFrom = dp
                                trail = listOf(dp)
                            },
                            onDrag = { change, _ ->
                                change.consume()
                                val from = draggingFrom ?: return@detectDragGestures
                                val to = toDesign(change.position, size.width.toFloat(), designW)
                                if (status != "done") {
                                    // 命中检测（忽略已连节点）
                                    var hit: GNode? = null
                                    // best keeps the nearest node within 1.5 times its radius of
                                    // the movement segment, so when two nodes are in reach the
                                    // closer one wins.
                                    var best = Float.MAX_VALUE
                                    for (n in nodes) {
                                        // Nodes that are already connected are skipped, so passing
                                        // back over them is neither a hit nor an error.
                                        if (n.index in connected) continue
                                        val rr = n.r * 1.5f
                                        val d = distToSegment(n.x, n.y, from, to)
                                        if (d < rr && d < best) { best = d; hit = n }
                                    }
                                    if (hit != null) {
                                        // The next expected node is expected[connected.size]; once
                                        // all are connected, this is null, and any hit would count
                                        // as wrong.
                                        val exp = expected.getOrNull(connected.size)
                                        if (exp != null && hit.index == exp) {
                                            // For the first connection there is no previous node,
                                            // so the line is stored as the node paired with
                                            // itself.
                                            val prev = if (connected.isNotEmpty()) nodes[connected.last()] else null
                                            linesArr.add((prev?.index ?: hit.index) to hit.index)
                                            // If startTs were still 0, the arrival is recorded as
                                            // 0 ms instead of a huge epoch difference.
                                            timesArr.add(if (startTs > 0) System.currentTimeMillis() - startTs else 0)
                                            connected.add(hit.index)
                                            drawnOk = true
                                            hitFlash = emptySet()
                                            emit()
                                            // Completing the sequence sets status to "done", and
                                            // the status check above then skips hit testing for
                                            // the rest of this gesture.
                                            if (connected.size >= expected.size) finishEarly()
                                        } else if (hit.index !in hitFlash) {
                                            wrongCount += 1
                                            hitFlash = hitFlash + hit.index
                                            emit()
                                        }
                                    }
                                }
                                draggingFrom = to
                                trail = trail + to
                            },
                            onDragEnd = {
                                if (!drawnOk && trail.isNotEmpty()) { liftCount += 1; emit() }
                                draggingFrom = null; trail = emptyList()
                            },
                            onDragCancel = { draggingFrom = null; trail = emptyList() }
                        )
                    } else Modifier
                )

            // sx maps design units to pixels; with a 500 px wide canvas, sx is 0.5.
            Canvas(canvasMod) {
                val sx = size.width / designW
                // 起点/终点图标（先画，节点盖在上面）
                startIcon?.let { drawGraphIcon(it, startColor, sx) }
                // Icons are drawn before lines and nodes, so nodes cover any overlap.
                endIcon?.let { drawGraphIcon(it, endColor, sx) }
                // 已连直线
                linesArr.forEach { (a, b) ->
                    val na = nodes[a]; val nb = nodes[b]
                    // Stroke width is given in design units and scaled, so lines keep their
                    // proportion at any canvas size.
                    drawLine(Color(0xFF589BAC), Offset(na.x * sx, na.y * sx), Offset(nb.x * sx, nb.y * sx), strokeWidth = 3f * sx, cap = StrokeCap.Round)
                }
                // 拖动中的轨迹（灰色虚线）
                if (trail.size > 1) {
                    // The trail is a polyline through every recorded pointer position of the
                    // current stroke, in design units.
                    val p = Path().apply {
                        moveTo(trail[0].x * sx, trail[0].y * sx)
                        for (i in 1 until trail.size) lineTo(trail[i].x * sx, trail[i].y * sx)
                    }
                    drawPath(p, Color(0xFF8E8E93), style = Stroke(width = 2.5f * sx, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))))
                }
                // 节点
                nodes.forEach { n ->
                    val isDone = n.index in connected
                    // Connected nodes get an accent tint; pending nodes get a faint onSurface fill
                    // that is stronger in dark theme.
                    val fill = if (isDone) accent.copy(alpha = 0.16f) else onSurface.copy(alpha = if (isDark) 0.10f else 0.05f)
                    val stroke = onSurface.copy(alpha = if (isDone) 0.28f else 0.18f)
                    val sw = if (isDone) 2.5f * sx else 1.5f * sx
                    // Any shape other than "box" is drawn as a circle; layoutNodes only produces
                    // "box" or "circle".
                    if (n.shape == "box") {
                        // The box side is 2r, the same as a circle's diameter, so both shapes
                        // match the radius used by hit testing.
                        val rect = Size(n.r * 2f * sx, n.r * 2f * sx)
                        drawRoundRect(fill, Offset((n.x - n.r) * sx, (n.y - n.r) * sx), rect, CornerRadius(6f * sx))
                        drawRoundRect(stroke, Offset((n.x - n.r) * sx, (n.y - n.r) * sx), rect, CornerRadius(6f * sx), style = Stroke(sw))
                    } else {
                        drawCircle(fill, n.r * sx, Offset(n.x * sx, n.y * sx))
                        drawCircle(stroke, n.r * sx, Offset(n.x * sx, n.y * sx), style = Stroke(sw))
                    }
                    // 标签
                    val tr = measurer.measure(n.number.toString(), TextStyle(color = if (isDone) AppColors.subtle else onSurface, fontSize = (n.r * 1.05f * sx).toSp()))
                    // The measured text is offset by half its size, so the number is centred on
                    // the node.
                    drawText(tr, topLeft = Offset(n.x * sx - tr.size.width / 2f, n.y * sx - tr.size.height / 2f))
                }
            }
        }

        // ── 完成后：结果汇总 & 提示次数（护士填写） ──
        if (status == "done") {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = accent.copy(alpha = 0.08f)) {
                Column(Modifier.padding(14.dp)) {
                    Text(
                        if (timeUp) "时间到，作答终止，请交给护士" else "已完成连线（${connected.size}/${expected.size}）",
                        color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                    )
                    // Per-minute arrivals are shown only for part "B", where minuteArrivals
                    // returns non-zero counts.
                    Text(
                        "错误连接 $wrongCount 次 · 抬笔 $liftCount 次 · 用时 $timeUsed 秒" +
                            if (part == "B") " · 第1/2/3分钟到达 ${minuteArrivals(timesArr,part,1)}/${minuteArrivals(timesArr,part,2)}/${minuteArrivals(timesArr,part,3)}" else "",
                        Modifier.padding(top = 4.dp), color = AppColors.subtle, fontSize = 12.sp, lineHeight = 18.sp
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("提示次数（护士填写）", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    Text("患者犹豫很久、不知道下一步怎么连时提醒的次数", color = AppColors.subtle, fontSize = 11.sp)
                }
                // Only digits are kept, and at most three, and each edit is emitted at once so the
                // parent gets the nurse's entry.
                OutlinedTextField(
                    value = promptText,
                    onValueChange = { promptText = it.filter { c -> c.isDigit() }.take(3); emit() },
                    modifier = Modifier.width(88.dp),
                    textStyle = TextStyle(textAlign = TextAlign.Center, fontSize = 14.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
        }
    }
}

// ===== 坐标与几何 =====
private fun toDesign(off: Offset, widthPx: Float, designW: Float): Offset {
    // With width 500 px and designW 1000, s is 2, so a touch at (100, 40) maps to (200, 80); a
    // zero width collapses every point to the origin.
    val s = if (widthPx > 0f) designW / widthPx else 0f
    return Offset(off.x * s, off.y * s)
}

/**
 * Projects the point onto the segment, clamps the projection parameter t to [0, 1] and measures to
 * that closest point. Example: a = (0, 0), b = (10, 0) and the point (5, 5) give t = 0.5, a
 * closest point of (5, 0) and a distance of 5.
 */
private fun distToSegment(px: Float, py: Float, a: Offset, b: Offset): Float {
    val dx = b.x - a.x; val dy = b.y - a.y
    val len2 = dx * dx + dy * dy
    // A zero-length segment, as when a move event reports no motion, falls back to the plain
    // point-to-point distance.
    if (len2 == 0f) return kotlin.math.hypot((px - a.x).toDouble(), (py - a.y).toDouble()).toFloat()
    var t = ((px - a.x) * dx + (py - a.y) * dy) / len2
    t = t.coerceIn(0f, 1f)
    val cx = a.x + t * dx; val cy = a.y + t * dy
    return kotlin.math.hypot((px - cx).toDouble(), (py - cy).toDouble()).toFloat()
}

/**
 * Every layout, hit test and icon coordinate uses this width; the height follows from the aspect
 * ratio.
 */
private const val GRAPH_DESIGN_W = 1000f

// 图标线段（0-100 坐标，高=100），起点=向前迈步（走路），终点=站立
private val WALK_ICON: List<List<Offset>> = listOf(
    listOf(Offset(37f, 22f), Offset(33f, 54f)),    // 躯干
    listOf(Offset(35f, 30f), Offset(58f, 38f)),    // 前臂上摆
    listOf(Offset(35f, 30f), Offset(21f, 46f)),    // 后臂下摆
    listOf(Offset(33f, 54f), Offset(55f, 84f)),    // 前腿抬起
    listOf(Offset(33f, 54f), Offset(16f, 80f), Offset(12f, 94f)), // 后腿微抬、脚尖离地
)
/**
 * Both icons use 0–100 units with a height of 100; buildIcon uses 66 units as the walking icon's
 * width and 44 as the standing one's.
 */
private val STAND_ICON: List<List<Offset>> = listOf(
    listOf(Offset(22f, 21f), Offset(22f, 54f)),    // 躯干
    listOf(Offset(22f, 24f), Offset(13f, 52f)),    // 手臂下垂
    listOf(Offset(22f, 24f), Offset(31f, 52f)),
    listOf(Offset(22f, 54f), Offset(15f, 92f)),    // 腿并拢站立
    listOf(Offset(22f, 54f), Offset(29f, 92f)),
)

// 节点按设计尺寸换算坐标，再整体等比缩小（不放大）到留白内并居中
private fun layoutNodes(graphic: JsonObject?, designW: Float, designH: Float): List<GNode> {
    // Nodes are placed in design units, then the whole group is scaled down only, never up, into
    // the padded area and centred. With designW 1000, the padding is 24.
    val arr = graphic?.getAsJsonArray("nodes") ?: return emptyList()
    val pad = maxOf(8f, designW * 0.024f)
    val raw = ArrayList<GNode>()
    for (i in 0 until arr.size()) {
        // Entries that are not objects or lack a primitive x or y are skipped without leaving a
        // gap in the indices.
        val o = arr[i]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
        val x = o.get("x")?.takeIf { it.isJsonPrimitive }?.asFloat ?: continue
        val y = o.get("y")?.takeIf { it.isJsonPrimitive }?.asFloat ?: continue
        val size = o.get("size")?.takeIf { it.isJsonPrimitive }?.asFloat ?: 0.05f
        // The default number comes from the array position, including skipped entries; for
        // example, the third entry without "n" becomes 3.
        val n = o.get("n")?.takeIf { it.isJsonPrimitive }?.asInt ?: (i + 1)
        // Anything other than "circle", including a missing shape, becomes "box".
        val shape = o.get("shape")?.takeIf { it.isJsonPrimitive }?.asString.let {
            if (it == "circle") "circle" else "box"
        }
        // x and y are fractions of the design size. size is a fraction of the design width, and
        // half of it becomes the radius, floored at 10. The node's index is its list position.
        raw.add(GNode(raw.size, x * designW, y * designH, maxOf(10f, size * designW / 2f), n, shape))
    }
    if (raw.isEmpty()) return emptyList()
    // The bounding box includes each node's radius, so whole shapes fit inside the padding, not
    // just their centres.
    var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
    for (n in raw) {
        minX = minOf(minX, n.x - n.r); minY = minOf(minY, n.y - n.r)
        maxX = maxOf(maxX, n.x + n.r); maxY = maxOf(maxY, n.y + n.r)
    }
    val w = (maxX - minX).coerceAtLeast(1f)
    val h = (maxY - minY).coerceAtLeast(1f)
    // Example: designW 1000 and pad 24 leave 952 units; a group 1200 wide gets scale 952 / 1200 ≈
    // 0.793 unless the height limit is smaller.
    val scale = minOf(1f, (designW - 2f * pad) / w, (designH - 2f * pad) / h)
    // The scaled group is centred in the space left inside the padding, shifted so its minimum
    // edge lands there.
    val offX = pad + (designW - 2f * pad - w * scale) / 2f - minX * scale
    val offY = pad + (designH - 2f * pad - h * scale) / 2f - minY * scale
    // Radii are scaled with the positions but floored at 10 again, so small nodes stay usable.
    return raw.map { it.copy(x = it.x * scale + offX, y = it.y * scale + offY, r = maxOf(10f, it.r * scale)) }
}

/**
 * For k from 1 to the largest number, odd k takes a box and even k a circle, each with number k.
 * With box 1, circle 1, box 2 and circle 2, the order is box 1, then circle 2. A missing match is
 * skipped, and with duplicates the first in the list wins.
 */
private fun buildExpectedSeq(nodes: List<GNode>): List<Int> {
    if (nodes.isEmpty()) return emptyList()
    val maxN = nodes.maxOf { it.number }
    val seq = ArrayList<Int>()
    for (k in 1..maxN) {
        val want = if (k % 2 == 1) "box" else "circle"
        val idx = nodes.indexOfFirst { it.number == k && it.shape == want }
        if (idx >= 0) seq.add(idx)
    }
    return seq
}

// 起点图标（走路）放在序列首个节点旁，终点图标（站立）放在末个节点旁
private fun buildIcon(nodes: List<GNode>, seq: List<Int>, isStart: Boolean, designW: Float, designH: Float): GIcon? {
    // Without nodes or an expected sequence there is nothing to anchor an icon to.
    if (nodes.isEmpty() || seq.isEmpty()) return null
    // The walking icon goes beside the first expected node and the standing icon beside the last.
    val anchor = nodes[if (isStart) seq.first() else seq.last()]
    val xOff = if (isStart) -0.0546f else -0.05f
    val yOff = if (isStart) 0.002f else 0f
    // With designW 1000, the start icon is 47.2 units tall, so sc is 0.472 and its width is 66 ×
    // 0.472 ≈ 31.2 units.
    val iconSize = if (isStart) 0.0472f * designW else 0.0453f * designW
    val cx = anchor.x + xOff * designW
    val cy = anchor.y + yOff * designH
    val headX = if (isStart) 40f else 22f
    val headY = if (isStart) 11f else 10f
    val sc = iconSize / 100f
    val totalW = (if (isStart) 66f else 44f) * sc
    val totalH = 100f * sc
    // 限制在画布留白内
    val pad = maxOf(8f, designW * 0.024f)
    // coerceAtLeast keeps the upper bound from falling below pad when the icon is wider than the
    // padded area, which would make the coerceIn range invalid.
    val x0 = (cx - totalW / 2f).coerceIn(pad, (designW - totalW - pad).coerceAtLeast(pad))
    val y0 = (cy - totalH / 2f).coerceIn(pad, (designH - totalH - pad).coerceAtLeast(pad))
    val iconShape = if (isStart) WALK_ICON else STAND_ICON
    // Each icon point is scaled from 0–100 units and shifted to the clamped top-left corner.
    val segs = iconShape.map { seg -> seg.map { p -> Offset(x0 + p.x * sc, y0 + p.y * sc) } }
    val headOffX = x0 + headX * sc
    val headOffY = y0 + headY * sc
    // Stroke width and head radius are both 9 icon units, so they scale with the icon.
    return GIcon(segs, sw = 9f * sc, head = Offset(headOffX, headOffY), headR = 9f * sc)
}

/**
 * Each segment is drawn as a rounded polyline from its first point, and the head as a filled
 * circle, all scaled from design units to pixels by sx.
 */
private fun DrawScope.drawGraphIcon(icon: GIcon, color: Color, sx: Float) {
    for (seg in icon.segs) {
        val p = Path().apply {
            moveTo(seg[0].x * sx, seg[0].y * sx)
            for (k in 1 until seg.size) lineTo(seg[k].x * sx, seg[k].y * sx)
        }
        drawPath(p, color, style = Stroke(width = icon.sw * sx, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
    drawCircle(color, radius = icon.headR * sx, center = Offset(icon.head.x * sx, icon.head.y * sx))
}

// ===== 提示与恢复 =====
private fun parseGraphAnswer(answer: JsonElement?): GraphRestore? {
    // A missing or non-object answer yields null, which leaves the test in "ready". Missing fields
    // read as 0 or false, and non-primitive arrival entries are dropped.
    val o = answer?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
    return GraphRestore(
        timeUsed = o.num("timeUsed"), wrongCount = o.num("wrongCount"),
        liftCount = o.num("liftCount"), promptCount = o.num("promptCount"),
        finishedEarly = o.bool("finishedEarly"), timeUp = o.bool("timeUp"), connectedCount = o.num("connectedCount"),
        arrivalTimes = o.getAsJsonArray("arrivalTimes")?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asLong }.orEmpty()
    )
}

// B 部分：前 N 分钟内连上的节点数（按连线时间戳），其他部分为 0
private fun minuteArrivals(times: List<Long>, part: String, minute: Int): Int {
    // Counts connections made within the first N minutes. Example: arrivals at 30 000, 70 000 and
    // 130 000 ms give 2 for minute 2, whose limit is 120 000 ms.
    if (part != "B") return 0
    val limitMs = minute * 60_000L
    return times.count { it <= limitMs }
}

/**
 * Missing or non-primitive members read as 0 for numbers and false for booleans.
 */
private fun JsonObject.num(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
private fun JsonObject.bool(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
/**
 * Non-primitive entries are skipped, so the list may be shorter than the array.
 */
private fun JsonObject.stringList(key: String): List<String> {
    val arr = getAsJsonArray(key) ?: return emptyList()
    val list = ArrayList<String>()
    for (i in 0 until arr.size()) arr[i]?.takeIf { it.isJsonPrimitive }?.asString?.let { list.add(it) }
    return list
}
