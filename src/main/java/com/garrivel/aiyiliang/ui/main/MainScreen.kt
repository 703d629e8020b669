/*
 * Renders the follow-up home screen from PatientsViewModel state. Data flows down from the view
 * model's state, and user actions flow back up through the navigation callbacks or through calls
 * into the view model. The screen reloads the list on each resume and shows each one-shot message
 * as a snackbar. It shows either a first-load spinner or a pull-to-refresh list of patient cards.
 * Each card expands to list its window's scales, and each card also offers an add entry. Small
 * private helpers draw the header pills, the expand chevron, the status tags, and the shortened
 * follow-up date.
 */
package com.garrivel.aiyiliang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garrivel.aiyiliang.data.scale.VisitContext
import com.garrivel.aiyiliang.data.scale.VisitScale
import com.garrivel.aiyiliang.ui.patients.PatientRow
import com.garrivel.aiyiliang.ui.patients.PatientsViewModel
import com.garrivel.aiyiliang.ui.theme.AppColors
import com.garrivel.aiyiliang.ui.theme.AuthBackground

/**
 * 主页：
 *   * 顶部小按钮提供「每日测评 / 量表库 / 我的」三个入口；
 *   * 主体为待随访患者列表，每位患者可展开查看其量表，
 *     卡片底部「+ 新增测评」进入录入。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    onOpenDaily: () -> Unit,
    onOpenScales: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenAnswer: (String) -> Unit,
    onOpenResult: (String) -> Unit,
    onAddScale: (VisitContext) -> Unit,
    viewModel: PatientsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. Each new
    // state object recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition; a new host would drop a snackbar that is
    // already on screen.
    val snack = remember { SnackbarHostState() }
    val context = LocalContext.current
    // The block runs on every ON_RESUME, so the list loads on first display and again whenever the
    // user comes back from answer, result or add screens. The empty onPauseOrDispose means pausing
    // cancels nothing.
    LifecycleResumeEffect(Unit) {
        viewModel.load()
        onPauseOrDispose { }
    }
    // Keyed on the message, so the effect restarts whenever the message changes. showSnackbar
    // suspends until the snackbar is dismissed or times out, and only then is consumeMessage
    // called. If a new message arrives first, the old effect is cancelled before its
    // consumeMessage runs.
    LaunchedEffect(state.message) {
        // Copied into a local val so the null/blank check smart-casts; state.message is read
        // through a delegate and cannot be smart-cast directly.
        val m = state.message
        if (!m.isNullOrBlank()) {
            snack.showSnackbar(m)
            viewModel.consumeMessage()
        }
    }

    // The outer Box exists so the SnackbarHost can be aligned to the bottom, on top of the
    // background and list.
    Box(modifier = Modifier.fillMaxSize()) {
        AuthBackground {
            // widthIn(max = 720.dp) comes before fillMaxSize, so the column fills the screen only
            // up to 720dp. On wider screens TopCenter keeps it centred.
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize()
                    .align(Alignment.TopCenter),
                horizontalAlignment = Alignment.Start,
            ) {
                // 顶部：左侧小标题 + 右侧三枚小入口（每日测评 / 量表库 / 我的）
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 22.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title column all leftover width, which pushes the three
                    // header pills to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "患者",
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 25.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "待随访窗期患者",
                            modifier = Modifier.padding(top = 2.dp),
                            color = AppColors.subtle,
                            fontSize = 12.sp,
                        )
                    }
                    // The three entries share one HeaderAction style, with 6dp gaps between them.
                    HeaderAction(text = "每日测评", onClick = onOpenDaily)
                    Spacer(Modifier.size(6.dp))
                    HeaderAction(text = "量表库", onClick = onOpenScales)
                    Spacer(Modifier.size(6.dp))
                    HeaderAction(text = "我的", onClick = onOpenProfile)
                }

                // The full-screen spinner appears only while the first load is running and nothing
                // has loaded yet. With loading = true and loaded = true, the list stays visible
                // and refresh progress shows through state.refreshing instead. With loading =
                // false and loaded = false, the else branch shows a list with neither rows nor the
                // empty card.
                if (state.loading && !state.loaded) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                } else {
                    // 下拉刷新：强制重新加载列表
                    PullToRefreshBox(
                        isRefreshing = state.refreshing,
                        onRefresh = { viewModel.load(true) },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The list holds up to four kinds of content in order: the count line, one
                        // item per row, the empty card, and a trailing spacer.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            // 顶部已有 statusBarsPadding，这里只补水平与底部留白
                            contentPadding = PaddingValues(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 28.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The count line appears only when there are rows; for example, three
                            // rows give "共 3 位待随访患者".
                            if (state.rows.isNotEmpty()) {
                                item {
                                    Text(
                                        text = "共 ${state.rows.size} 位待随访患者",
                                        modifier = Modifier.padding(top = 2.dp),
                                        color = AppColors.subtle,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                            // Keys must be unique across rows, because LazyColumn throws on
                            // duplicate keys.
                            items(
                                state.rows.size,
                                key = ItemKeyLambda({ (it as PatientRow).window.key }, state.rows),
                                contentType = ItemContentTypeLambda(NullContentType, state.rows),
                            ) { index ->
                                PatientItem(index, state.rows, viewModel, context, onOpenResult, onOpenAnswer, onAddScale)
                            }
                            // The empty card also requires loaded, so a list that has not finished
                            // any load does not claim there are no patients.
                            if (state.loaded && state.rows.isEmpty()) {
                                item {
                                    EmptyProps(
                                        title = "暂无待随访患者",
                                        subtitle = "当前没有处于随访窗期的患者，可下拉刷新",
                                    )
                                }
                            }
                            // This extra 8dp sits after the 28dp bottom content padding, so the
                            // last card is not flush with the list end.
                            item { Spacer(Modifier.height(8.dp)) }
                        }
                    }
                }
            }
        }
        // 动态提示：底部轻量 Snackbar
        SnackbarHost(
            hostState = snack,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp),
        )
    }
}

@Composable
private fun HeaderAction(text: String, onClick: () -> Unit) {
    // The pill shape and a 0.78-alpha surface let the background show through slightly behind each
    // header entry.
    val pill = RoundedCornerShape(18.dp)
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = pill,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.78f),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Draws one patient card with three parts. The header row calls onToggle anywhere it is tapped.
 * The expanded section lists the row's scales and passes the tapped VisitScale to onOpenScale. The
 * bottom row calls onAdd whether or not the card is expanded.
 */
@Composable
internal fun PatientCard(
    row: PatientRow,
    onToggle: () -> Unit,
    onOpenScale: (VisitScale) -> Unit,
    onAdd: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        tonalElevation = 0.dp,
        shadowElevation = 3.dp,
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggle)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 头像圈
                Box(
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // take(1) keeps the first character, and a blank result falls back to "患". A
                    // name that starts with a space also gives a blank first character, so it
                    // falls back to "患" too.
                    val name = row.window.patientsName.take(1)
                    Text(
                        text = name.ifBlank { "患" },
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = row.window.patientsName.ifBlank { "未命名患者" },
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // 姓名后的人口学摘要：「女 · 58 岁」（无则不显示）
                        val demo = listOf(row.window.sex, row.window.age.takeIf { it.isNotBlank() }?.let { "$it 岁" } ?: "")
                            .filter { it.isNotBlank() }
                        // Each blank part is filtered out before joining. Sex "女" with age "58"
                        // gives "女 · 58 岁". Sex "女" with a blank age gives just "女". If both are
                        // blank, no text is drawn.
                        if (demo.isNotEmpty()) {
                            Text(
                                text = demo.joinToString(" · "),
                                modifier = Modifier.padding(start = 8.dp),
                                color = AppColors.subtle,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // The ID line is omitted entirely when the ID is blank, rather than showing a
                    // bare label.
                    if (row.window.patientsID.isNotBlank()) {
                        Text(
                            text = "患者编号 ${row.window.patientsID}",
                            modifier = Modifier.padding(top = 3.dp),
                            color = AppColors.subtle,
                            fontSize = 12.sp,
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The window pill always shows, falling back to "随访窗期". The status pill is
                        // added only when followStatus is non-blank.
                        Pill(
                            text = row.window.windowTitle.ifBlank { "随访窗期" },
                            color = MaterialTheme.colorScheme.primary,
                        )
                        if (row.window.followStatus.isNotBlank()) {
                            Pill(
                                text = row.window.followStatus,
                                color = AppColors.gold,
                            )
                        }
                    }
                    // 计划随访日期 + 模块名
                    val date = formatFollowDate(row.window.followDate)
                    // Blank parts are dropped before joining. A blank follow date with module
                    // title "M" gives just "M". If both parts are blank, info is empty and the
                    // line below is skipped.
                    val info = listOf(
                        if (date.isNotBlank()) "计划 $date" else "",
                        row.window.moduleTitle,
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    if (info.isNotBlank()) {
                        Text(
                            text = info,
                            modifier = Modifier.padding(top = 4.dp),
                            color = AppColors.subtle,
                            fontSize = 12.sp,
                        )
                    }
                }
                // ExpandButton has no click handler of its own; taps on it reach onToggle through
                // the enclosing header Row.
                ExpandButton(expanded = row.expanded)
            }

            // scalesLoading is checked before the list, so a scale list already held in the row
            // stays hidden while a load is running. The empty-state text shows only once loading
            // has finished.
            if (row.expanded) {
                HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f))
                if (row.scalesLoading) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = MaterialTheme.colorScheme.primary,
                            strokeWidth = 2.dp,
                        )
                    }
                } else if (row.scales.isEmpty()) {
                    Text(
                        text = "该窗期暂无量表",
                        modifier = Modifier.padding(18.dp),
                        color = AppColors.subtle,
                        fontSize = 13.sp,
                    )
                } else {
                    Column(modifier = Modifier.padding(vertical = 6.dp)) {
                        // Each ScaleRow lambda captures its own loop variable, so tapping a row
                        // opens that row's scale.
                        for (scale in row.scales) {
                            ScaleRow(scale = scale, onClick = { onOpenScale(scale) })
                        }
                    }
                }
            }

            // This divider and the add row sit outside the expanded check, so the add entry shows
            // on collapsed cards too.
            HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f))
            // 新增测评入口
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onAdd)
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "＋ 新增测评",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/** 展开 / 收起 按钮：小圆角胶囊，文字随状态切换，旁边一个 V / 箭头。 */
@Composable
private fun ExpandButton(expanded: Boolean) {
    // The primary colour is read once and reused for the text, fill, border and arrow, so all
    // parts of the button stay in one tint.
    val primary = MaterialTheme.colorScheme.primary
    Surface(
        shape = RoundedCornerShape(50),
        color = primary.copy(alpha = 0.1f),
        border = BorderStroke(width = 1.dp, color = primary.copy(alpha = 0.22f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (expanded) "收起" else "展开",
                color = primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
            // The Canvas passes its own DrawScope as this, and drawExpandArrow sizes itself from
            // that scope.
            Canvas(modifier = Modifier.size(10.dp)) {
                drawExpandArrow(primary, expanded, this)
            }
        }
    }
}

/** V / ∧ 小箭头：expanded = true 画「^」(表示已展开)，false 画「V」。 */
private fun drawExpandArrow(color: Color, expanded: Boolean, drawScope: DrawScope) {
    // All points are fractions of the canvas size, so the arrow scales with it. At 10dp and
    // density 2 (20px), the expanded path runs (3, 12.4) → (10, 5.6) → (17, 12.4). The collapsed
    // path runs (3, 7.6) → (10, 14.4) → (17, 7.6).
    val w = drawScope.size.width
    val h = drawScope.size.height
    val path = Path()
    if (expanded) {
        // 顶点在中上，折线 ^
        path.moveTo(w * 0.15f, h * 0.62f)
        path.lineTo(w * 0.5f, h * 0.28f)
        path.lineTo(w * 0.85f, h * 0.62f)
    } else {
        // 顶点在中下，折线 V
        path.moveTo(w * 0.15f, h * 0.38f)
        path.lineTo(w * 0.5f, h * 0.72f)
        path.lineTo(w * 0.85f, h * 0.38f)
    }
    // The path is open and drawn with a Stroke, so only the two strokes appear, with no fill. The
    // 1.6dp width is converted with the scope's density; at density 2 that is 3.2px.
    drawScope.drawPath(
        path = path,
        color = color,
        style = Stroke(
            width = with(drawScope) { 1.6.dp.toPx() },
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

@Composable
internal fun Pill(text: String, color: Color) {
    // Modifier order matters here: clip comes before background, so the tint fills the rounded
    // shape, and the padding after it puts the text inside the tint.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
    )
}

@Composable
private fun ScaleRow(scale: VisitScale, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This falls back to scaleId only. With both blank, the row shows an empty name.
                val name = scale.scaleName.ifBlank { scale.scaleId }
                // weight(1f, fill = false) lets a long name shrink and ellipsize on one line. A
                // short name keeps its natural width, so the badge sits right after it.
                Text(
                    text = name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The "必填" badge shows only for scales that are required and not yet filled; once
                // filled, the badge disappears.
                if (!scale.filled && scale.required) {
                    Text(
                        text = "必填",
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(AppColors.gold.copy(alpha = 0.14f))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = AppColors.gold,
                        fontSize = 10.sp,
                    )
                }
            }
            if (scale.filled) {
                // listOfNotNull drops each missing part, and a totalScore equal to the text "null"
                // counts as missing. For example, a blank recorded time, score "12" and grade "轻度"
                // give "得分 12 · 轻度".
                val summary = listOfNotNull(
                    scale.recordedTime.takeIf { it.isNotBlank() }?.let { "已填 $it" },
                    scale.totalScore.takeIf { it.isNotBlank() && it != "null" }?.let { "得分 $it" },
                    scale.resultGrade.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                // When all three parts are blank, the summary is empty and no second line is
                // drawn.
                if (summary.isNotBlank()) {
                    Text(
                        text = summary,
                        modifier = Modifier.padding(top = 2.dp),
                        color = AppColors.subtle,
                        fontSize = 12.sp,
                    )
                }
            } else {
                // An unfilled scale that is not required gets no second line, only its name and
                // the status chip.
                if (scale.required) {
                    Text(
                        text = "本窗期必填量表",
                        modifier = Modifier.padding(top = 2.dp),
                        color = AppColors.subtle,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        // The trailing chip is muted grey for filled scales and primary-tinted for pending ones,
        // matching its "已填" / "待填" text.
        Text(
            text = if (scale.filled) "已填" else "待填",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (scale.filled)
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)
                    else
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                )
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = if (scale.filled) AppColors.subtle else MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
        )
    }
}

/**
 * Draws a centred title and subtitle in a rounded card that matches the patient cards' 22dp
 * corners.
 */
@Composable
fun EmptyProps(title: String, subtitle: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
    ) {
        Column(modifier = Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = AppColors.subtle,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * 把 `yyyy-MM-dd 00:00:00` / `yyyy-MM-ddT00:00:00` 这类时间部分全为 0 的时间串缩成「yyyy-MM-dd」展示。
 * 其余情况返回去掉首尾空白后的原串。
 */
private fun formatFollowDate(raw: String): String {
    // The string is trimmed first, so whitespace-only input returns an empty string and the caller
    // skips the date.
    val text = raw.trim()
    if (text.isEmpty()) return ""
    // Group 1 must be exactly four digits, two digits and two digits joined by hyphens, followed
    // by a single space or T. Group 2 takes the rest of the string.
    val match = Regex("^(\\d{4}-\\d{2}-\\d{2})[ T](.+)$").find(text)
    // The time part must consist only of zeros and colons. "00:00:00" is dropped, leaving the date
    // alone. "08:30:00" and "00:00:00.000" (which has a dot) do not match, so the full trimmed
    // string is kept.
    if (match != null && match.groupValues[2].matches(Regex("^[0:]+$"))) {
        // 时间部分全为 0 → 只保留日期
        return match.groupValues[1]
    }
    // This also covers strings without any time part, which come back trimmed but otherwise
    // unchanged.
    return text
}
