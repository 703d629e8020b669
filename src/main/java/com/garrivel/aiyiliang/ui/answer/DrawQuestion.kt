/*
 * Runs a clock-drawing item as a four-phase Compose screen: instructions for the nurse, a handoff
 * prompt, a finger-drawing canvas, and a finished view that reports the stroke count. Strokes are
 * stored in a fixed 1000×1300 design space: DrawingCanvas turns touch pixels into design points
 * through toDrawDesign, and both the on-screen canvas and exportDrawingImage scale those points
 * back to their own widths. Pressing 完成 renders the strokes into a JPEG data URL, and each change
 * is reported through onAnswer as a JSON object. A restored answer marked done opens straight on
 * the finished view and shows its saved image; its strokes are not rebuilt.
 */
package com.garrivel.aiyiliang.ui.answer

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.garrivel.aiyiliang.ui.theme.AppColors
import com.garrivel.aiyiliang.ui.theme.GradientButton
import java.io.ByteArrayOutputStream

/**
 * draw 题型（画钟测试）。
 *
 * 流程：
 * 1. handoff：展示逐条 `draw.steps` 与 `scoringPoints`，底部「开始患者测评」；
 * 2. patientIntro：提示交给患者，底部「患者已准备好，开始绘制」；
 * 3. drawing：画布（宽高比 1000:1300）+ 底部「完成」；
 * 4. done：画作 + 笔数提示 + 底部「重新测试（清空重画）」。
 *
 * 答案写入约定为 `{ done, image, strokeCount, scoring: null }`。
 */
@Composable
fun DrawQuestion(
    question: JsonObject,
    answer: JsonElement?,
    onAnswer: (JsonElement) -> Unit,
) {
    // Null when the question has no draw member; parseSteps then returns an empty list and no
    // numbered steps appear.
    val draw = question.getAsJsonObject("draw")
    // Keyed on question, so the steps are parsed once per question rather than on every
    // recomposition; scoringPoints just below has no such key and is re-read each time.
    val steps = remember(question) { parseSteps(draw) }
    val scoringPoints = question.stringListStrict("scoringPoints")
    // Keyed on question only, so answers emitted later from this screen do not re-parse it; it
    // keeps describing the answer as it was when the question first appeared.
    val restored = remember(question) { parseDrawAnswer(answer) }

    // Only an answer with done=true skips the walkthrough; a saved in-progress answer still starts
    // at handoff.
    val restoredDone = restored?.done == true
    // 阶段：handoff → patientIntro → drawing → done。
    var phase by remember(question) { mutableStateOf(if (restoredDone) "done" else "handoff") }
    // Starts from the saved image even when that answer is not done, and stroke-end emits send
    // this value back unchanged until 完成 or a retest replaces it.
    var finalImage by remember(question) { mutableStateOf(restored?.image ?: "") }
    // Each inner list is one stroke of design-space points. Appending to an inner list is not
    // observed by Compose, so every change also bumps strokeRevision.
    val strokes = remember(question) { mutableStateListOf<MutableList<Offset>>() }
    // Remembered without a key, so it is not reset when the question changes; it only exists to
    // trigger a redraw, and its actual value never matters.
    var strokeRevision by remember { mutableIntStateOf(0) }

    // 已保存的 data:URL 图片解码展示；笔画本身不回放，由 strokeCount 提示。
    val restoredBitmap = remember(restored?.image) {
        // Only strings starting with data:image are decoded; any other saved image string leaves
        // this null.
        restored?.image?.takeIf { it.startsWith("data:image") }?.let { decodeDataUrl(it) }
    }

    // strokeCount always comes from the live strokes list, never from the restored count, and
    // scoring is always sent as JSON null.
    fun emit(done: Boolean, image: String) {
        onAnswer(JsonObject().apply {
            addProperty("done", done)
            addProperty("image", image)
            addProperty("strokeCount", strokes.size)
            add("scoring", JsonNull.INSTANCE)
        })
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Any phase value outside the first three falls through to the finished view.
        when (phase) {
            "handoff" -> {
                // 第一屏：逐条要画的内容 + 评分要点。
                if (steps.isNotEmpty()) {
                    // Numbering follows the filtered list, so steps dropped by parseSteps leave no
                    // gaps in the numbers shown.
                    for ((index, text) in steps.withIndex()) {
                        Text(
                            text = "${index + 1}. $text",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
                if (scoringPoints.isNotEmpty()) {
                    Text(
                        text = "护士评分要点",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    for (point in scoringPoints) {
                        Text(
                            text = "· $point",
                            color = AppColors.subtle,
                            fontSize = 12.sp,
                            lineHeight = 19.sp,
                        )
                    }
                }
                // Only switches the phase; nothing is reported until drawing starts.
                GradientButton(text = "开始患者测评", onClick = { phase = "patientIntro" })
            }
            "patientIntro" -> {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            text = "请将手机交给患者",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 14.sp,
                        )
                        Text(
                            text = "请让患者使用手机绘制",
                            color = AppColors.subtle,
                            fontSize = 13.sp,
                        )
                    }
                }
                GradientButton(text = "患者已准备好，开始绘制", onClick = { phase = "drawing" })
            }
            "drawing" -> {
                // 画布 + 完成。
                Text(
                    text = "请在圆圈内书写数字 1–12，并画出指针表示「11点10分」。完成后点「完成」。",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
                // Every stroke end, including a cancelled drag, reports done=false with the
                // current strokeCount, so partial work is saved before 完成 is pressed.
                DrawingCanvas(
                    strokes = strokes,
                    revision = strokeRevision,
                    interactive = true,
                    onStrokeStart = { p ->
                        strokes.add(mutableListOf(p))
                        strokeRevision += 1
                    },
                    onStrokeMove = { p ->
                        strokes.lastOrNull()?.add(p)
                        strokeRevision += 1
                    },
                    onStrokeEnd = { emit(false, finalImage) },
                    maxWidthDp = 520,
                )
                // With no strokes, exportDrawingImage returns an empty string, but the phase still
                // moves to done. The finished view then shows no picture unless the restored
                // answer was done, and it reports a count of 0 unless a restored count exists.
                GradientButton(
                    text = "完成",
                    onClick = {
                        val exported = exportDrawingImage(strokes)
                        finalImage = exported
                        phase = "done"
                        emit(true, exported)
                    },
                )
            }
            else -> {
                // 已完成回答（画作 + 保存提示 + 重新测试）。
                var bitmap = restoredBitmap
                // A freshly exported image takes precedence over the restored one. It is decoded
                // again on every recomposition of this branch, because the call is not remembered.
                if (finalImage.startsWith("data:image")) {
                    bitmap = decodeDataUrl(finalImage)
                }
                // The read-only canvas is the fallback when there is no decodable image. For a
                // restored done answer with empty strokes, it shows only the reference ring.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = "患者画作",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 360.dp)
                            .padding(vertical = 4.dp),
                    )
                } else if (strokes.isNotEmpty() || restored?.done == true) {
                    DrawingCanvas(
                        strokes = strokes,
                        revision = strokeRevision,
                        interactive = false,
                        onStrokeStart = {},
                        onStrokeMove = {},
                        onStrokeEnd = {},
                        maxWidthDp = 520,
                    )
                }
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        // Live strokes win when any exist. After a restore the list is empty, so a
                        // saved strokeCount of 14 is shown as 14 strokes.
                        val count = if (strokes.isNotEmpty()) strokes.size else (restored?.strokeCount ?: 0)
                        Text(
                            text = "已完成绘制（$count 笔）",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 14.sp,
                        )
                        Text(
                            text = "请交给护士：在下一题「认知功能（画钟测试）」评分中对照上方画作判定档位。",
                            color = AppColors.subtle,
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
                // Clearing here also sends done=false, an empty image and strokeCount 0. The flow
                // resumes at patientIntro rather than handoff.
                GradientButton(
                    text = "重新测试（清空重画）",
                    outlined = true,
                    onClick = {
                        strokes.clear()
                        strokeRevision += 1
                        finalImage = ""
                        emit(false, "")
                        phase = "patientIntro"
                    },
                )
            }
        }
    }
}

/**
 * Draws the reference ring and every stroke scaled from design space to the canvas width. When
 * interactive, it also reports drag positions, converted back into design space, to the caller's
 * callbacks.
 */
@Composable
private fun DrawingCanvas(
    strokes: List<List<Offset>>,
    revision: Int,
    interactive: Boolean,
    onStrokeStart: (Offset) -> Unit,
    onStrokeMove: (Offset) -> Unit,
    onStrokeEnd: () -> Unit,
    maxWidthDp: Int,
) {
    // The ring is drawn faint so it guides the patient without looking like ink.
    val ringColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.28f)
    val inkColor = MaterialTheme.colorScheme.primary

    // 参考圆：cx=500 cy=650 r=400（设计坐标 1000×1300）。画布按设计宽高比排布，
    // 手势坐标按画布宽度换算到设计坐标。
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The height follows the design aspect ratio of 1000/1300. At the 520 dp cap, for example,
        // the canvas is 676 dp tall.
        val canvasMod = Modifier
            .fillMaxWidth()
            .widthIn(max = maxWidthDp.dp)
            .aspectRatio(DRAW_DESIGN_W / DRAW_DESIGN_H)
        Canvas(
            modifier = canvasMod.then(
                if (interactive) {
                    // Keyed on Unit, so this gesture loop is not restarted on recomposition. The
                    // callbacks it keeps reach live data through remembered state holders.
                    Modifier.pointerInput(Unit) {
                        // Consuming each move keeps enclosing scrollable containers from also
                        // reacting to the drag, and a cancelled drag ends the stroke the same way
                        // a normal release does.
                        detectDragGestures(
                            onDragStart = { o -> onStrokeStart(o.toDrawDesign(size.width.toFloat())) },
                            onDrag = { change, _ ->
                                change.consume()
                                onStrokeMove(change.position.toDrawDesign(size.width.toFloat()))
                            },
                            onDragEnd = { onStrokeEnd() },
                            onDragCancel = { onStrokeEnd() },
                        )
                    }
                } else {
                    // The read-only canvas gets no pointer handling at all.
                    Modifier
                },
            ),
            onDraw = {
                @Suppress("UNUSED_EXPRESSION") revision   // 强制随笔画更新重绘
                val scale = size.width / DRAW_DESIGN_W    // 画布宽 = 设计宽 1000
                // 参考圆
                drawCircle(
                    color = ringColor,
                    radius = CLOCK_R * scale,
                    center = Offset(CLOCK_CX * scale, CLOCK_CY * scale),
                    style = Stroke(width = 2.dp.toPx()),
                )
                // 实时笔画
                for (stroke in strokes) {
                    // A stroke with one point is drawn as a dot, because a path with no segments
                    // would show nothing.
                    if (stroke.isEmpty()) continue
                    if (stroke.size == 1) {
                        drawCircle(color = inkColor, radius = 1.5.dp.toPx(), center = Offset(stroke[0].x * scale, stroke[0].y * scale))
                    } else {
                        // Points are joined with straight segments; the round caps and joins hide
                        // the corners between closely spaced samples.
                        val path = Path().apply {
                            moveTo(stroke[0].x * scale, stroke[0].y * scale)
                            for (i in 1 until stroke.size) lineTo(stroke[i].x * scale, stroke[i].y * scale)
                        }
                        drawPath(
                            path = path,
                            color = inkColor,
                            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                        )
                    }
                }
            },
        )
    }
}

/** 画布像素坐标 → 画图设计坐标（1000×1300）。以画布实际宽度为基准（左右同比），Y 由宽高比自然保持。 */
private fun Offset.toDrawDesign(canvasWidth: Float): Offset {
    // A zero width would divide by zero, so every point maps to the origin instead. On a 520 px
    // canvas, s is about 1.923, and a touch at (260, 338) becomes (500, 650), the ring centre. Y
    // uses the same factor because the canvas keeps the design aspect ratio.
    val s = if (canvasWidth > 0f) DRAW_DESIGN_W / canvasWidth else 0f
    return Offset(x * s, y * s)
}

/**
 * 把笔画导出为 data:image/jpeg;base64（480 宽、与设计宽高比一致）。
 * 图底先铺白再画参考圆与笔画（避免 JPEG 透明→黑）。返回空串表示无笔画或失败。
 */
private fun exportDrawingImage(strokes: List<List<Offset>>): String {
    // all() is also true for an empty list, so having no strokes and having only empty strokes
    // both return an empty string before any bitmap is made.
    if (strokes.all { it.isEmpty() }) return ""
    val w = 480
    // 1300 × 480 / 1000 gives a 480×624 bitmap.
    val h = (DRAW_DESIGN_H * w / DRAW_DESIGN_W).toInt()
    return runCatching {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        canvas.drawColor(android.graphics.Color.WHITE)
        // The scale is 0.48, so the ring lands at centre (240, 312) with radius 192.
        val scale = w / DRAW_DESIGN_W
        // 参考圆
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = android.graphics.Color.rgb(150, 150, 150)
        }
        canvas.drawCircle(CLOCK_CX * scale, CLOCK_CY * scale, CLOCK_R * scale, ringPaint)
        // 笔画
        val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = android.graphics.Color.rgb(88, 155, 172)
        }
        for (stroke in strokes) {
            if (stroke.isEmpty()) continue
            if (stroke.size == 1) {
                // The dot uses a filled copy of the ink paint; its 3 px radius matches half of the
                // 6 px line width.
                canvas.drawCircle(stroke[0].x * scale, stroke[0].y * scale, 3f, Paint(inkPaint).apply { style = Paint.Style.FILL })
            } else {
                val path = android.graphics.Path().apply {
                    moveTo(stroke[0].x * scale, stroke[0].y * scale)
                    for (i in 1 until stroke.size) lineTo(stroke[i].x * scale, stroke[i].y * scale)
                }
                canvas.drawPath(path, inkPaint)
            }
        }
        val out = ByteArrayOutputStream()
        // JPEG quality 55 keeps the base64 string small. Recycling after compress is fine because
        // the bytes are already in the stream.
        bmp.compress(Bitmap.CompressFormat.JPEG, 55, out)
        bmp.recycle()
        "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }.getOrDefault("")
}

private fun parseDrawAnswer(answer: JsonElement?): DrawRestore? {
    // Null means no restorable answer, which makes the screen start at handoff.
    if (answer == null || !answer.isJsonObject) return null
    val o = answer.asJsonObject
    // A missing or non-primitive field falls back to false, an empty string or 0 independently, so
    // a partial answer object still restores.
    return DrawRestore(
        done = o.get("done")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
        image = o.get("image")?.takeIf { it.isJsonPrimitive }?.asString ?: "",
        strokeCount = o.get("strokeCount")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
    )
}

private fun parseSteps(draw: JsonObject?): List<String> {
    // A missing steps array gives an empty list.
    val steps = draw?.getAsJsonArray("steps") ?: return emptyList()
    val out = ArrayList<String>()
    for (i in 0 until steps.size()) {
        // Entries that are not objects, or whose text is missing or not a primitive, are skipped,
        // as are blank texts.
        val t = steps[i].takeIf { it.isJsonObject }?.asJsonObject?.get("text")
            ?.takeIf { it.isJsonPrimitive }?.asString
        if (!t.isNullOrBlank()) out.add(t)
    }
    return out
}

/**
 * Keeps only primitive, non-blank elements. Nested arrays, objects and JSON nulls are dropped, and
 * numbers come through as their string form.
 */
private fun JsonObject.stringListStrict(key: String): List<String> {
    val arr = getAsJsonArray(key) ?: return emptyList()
    val out = ArrayList<String>()
    for (i in 0 until arr.size()) {
        val s = arr[i].takeIf { it.isJsonPrimitive }?.asString
        if (!s.isNullOrBlank()) out.add(s)
    }
    return out
}

/** 画图设计坐标系的宽高。 */
private const val DRAW_DESIGN_W = 1000f

/**
 * Together with the width, this fixes the canvas shape; changing either one changes the on-screen
 * layout, the conversion of touch points and the exported bitmap height.
 */
private const val DRAW_DESIGN_H = 1300f

/** 参考圆：圆心 cx/cy 与半径（设计坐标）。 */
private const val CLOCK_CX = 500f

/**
 * The ring centre sits at the exact middle of the 1000×1300 design area.
 */
private const val CLOCK_CY = 650f

/**
 * A radius of 400 leaves 100 design units on each side and 250 above and below the ring.
 */
private const val CLOCK_R = 400f
