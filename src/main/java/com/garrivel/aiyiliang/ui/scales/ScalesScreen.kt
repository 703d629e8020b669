package com.garrivel.aiyiliang.ui.scales

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garrivel.aiyiliang.R
import com.garrivel.aiyiliang.data.scale.ScaleMeta
import com.garrivel.aiyiliang.data.session.SessionStore
import com.garrivel.aiyiliang.ui.main.Pill
import com.garrivel.aiyiliang.ui.theme.AppColors
import com.garrivel.aiyiliang.ui.theme.AuthBackground
import com.garrivel.aiyiliang.ui.theme.AuthField
import com.garrivel.aiyiliang.ui.theme.InlineError

/**
 * 量表库：搜索 + 科室分组标签 + 量表卡片（星标置顶）。
 * 从门诊访视进入时 [patientName] 非空，页头显示当前患者。
 */
@Composable
fun ScalesScreen(
    onBack: () -> Unit,
    onStart: (String) -> Unit,
    patientName: String? = null,
    viewModel: ScalesViewModel = viewModel(),
) {
    // Kept as a State (not delegated), because ScalesItemContent reads state.value per item.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    // 有会话时取 API 量表列表，否则用离线 meta；load 只生效一次
    LaunchedEffect(Unit) {
        viewModel.load(useApi = SessionStore.isLoggedIn)
    }
    LaunchedEffect(state.value.message) {
        val m = state.value.message
        if (!m.isNullOrBlank()) {
            snack.showSnackbar(m)
            viewModel.consumeMessage()
        }
    }
    val openScale: (ScaleMeta) -> Unit = { onStart(it.scaleId) }

    Box(modifier = Modifier.fillMaxSize()) {
        AuthBackground {
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize()
                    .align(Alignment.TopCenter)
                    .statusBarsPadding(),
            ) {
                // 顶部：返回 + 标题（访视入口下显示患者姓名）
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 22.dp, top = 14.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                        Icon(painterResource(R.drawable.ic_arrow_back), "返回", modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onBackground)
                    }
                    Spacer(Modifier.width(6.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("量表库", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text = if (patientName.isNullOrBlank()) "选择量表开始测评" else "当前患者：$patientName",
                            modifier = Modifier.padding(top = 2.dp),
                            color = AppColors.subtle,
                            fontSize = 12.sp,
                        )
                    }
                }

                Column(modifier = Modifier.padding(horizontal = 22.dp)) {
                    AuthField(state.value.query, SetQueryReference(viewModel), "搜索量表名称 / 英文名 / 科室 / 编号")
                    // 科室标签（含数量）：点击筛选，再点一次取消
                    val departments = state.value.departments
                    if (departments.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for ((dept, count) in departments) {
                                DepartmentChip(
                                    text = "$dept $count",
                                    selected = state.value.department == dept,
                                    onClick = { viewModel.toggleDepartment(dept) },
                                )
                            }
                        }
                    }
                    InlineError(state.value.error)
                }

                if (state.value.loading && state.value.all.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    }
                } else {
                    val list = state.value.filtered
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 22.dp, top = 12.dp, end = 22.dp, bottom = 28.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        val itemContent = ScalesItemContent(list, openScale, viewModel, state)
                        items(
                            list.size,
                            key = ItemKeyAt({ it.scaleId }, list),
                            contentType = ItemContentTypeAt(NullContentType, list),
                        ) { index ->
                            itemContent(this, index)
                        }
                        // 加载失败时只显示错误，不再提示无匹配
                        if (list.isEmpty() && state.value.error == null) {
                            item(content = ComposableSingletonsScalesScreenKt.noMatchItem)
                        }
                    }
                }
            }
        }
        SnackbarHost(
            hostState = snack,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp),
        )
    }
}

@Composable
private fun DepartmentChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(18.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) primary else MaterialTheme.colorScheme.surface.copy(alpha = 0.78f),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = if (selected) Color.White else primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** 量表卡片：图标、标题、英文名、科室与分类、星标。 */
@Composable
fun ScaleCard(
    scale: ScaleMeta,
    isStarred: Boolean,
    onOpen: () -> Unit,
    onToggleStar: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).clickable(onClick = onOpen),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        shadowElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = ScaleIcons.resolve(scale.scaleId, scale.department), fontSize = 22.sp)
            }
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    text = scale.title.ifBlank { scale.scaleId },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (scale.englishName.isNotBlank()) {
                    Text(
                        text = scale.englishName,
                        modifier = Modifier.padding(top = 2.dp),
                        color = AppColors.subtle,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (scale.department.isNotBlank()) Pill(scale.department, MaterialTheme.colorScheme.primary)
                    if (scale.category.isNotBlank()) Pill(scale.category, AppColors.gold)
                }
            }
            // 星标：独立点击区域，不触发打开量表
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).clickable(onClick = onToggleStar)
                    .semantics { contentDescription = (if (isStarred) "取消收藏 " else "收藏 ") + scale.title },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (isStarred) "★" else "☆",
                    color = if (isStarred) AppColors.gold else AppColors.subtle,
                    fontSize = 22.sp,
                )
            }
        }
    }
}
