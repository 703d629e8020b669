package com.garrivel.aiyiliang.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garrivel.aiyiliang.R
import com.garrivel.aiyiliang.data.api.MyDept
import com.garrivel.aiyiliang.data.session.SessionStore
import com.garrivel.aiyiliang.ui.theme.AppColors
import com.garrivel.aiyiliang.ui.theme.AuthBackground
import com.garrivel.aiyiliang.ui.theme.GradientButton
import com.garrivel.aiyiliang.ui.theme.SelectionMark

/**
 * 我的：姓名、手机号、角色、当前团队；多团队时可在底部面板中切换团队；
 * 退出登录、注销账号。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    viewModel: ProfileViewModel = viewModel(),
) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    val s = state.value
    val snack = remember { SnackbarHostState() }

    LaunchedEffect(s.message) {
        val m = s.message
        if (!m.isNullOrBlank()) {
            snack.showSnackbar(m)
            viewModel.consumeMessage()
        }
    }
    // 注销成功（会话已清空）→ 回到登录
    LaunchedEffect(s.accountDeleted) {
        if (s.accountDeleted) onLogout()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AuthBackground {
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize()
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp),
            ) {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                        Icon(painterResource(R.drawable.ic_arrow_back), "返回", modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onBackground)
                    }
                    Spacer(Modifier.width(6.dp))
                    Text("我的", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(16.dp))

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                    shadowElevation = 3.dp,
                ) {
                    Column {
                        InfoRow("姓名", s.name.ifBlank { "—" })
                        RowDivider()
                        InfoRow("手机号", s.phone.ifBlank { "—" })
                        RowDivider()
                        InfoRow("角色", s.role.ifBlank { "—" })
                        RowDivider()
                        // 多团队时点击团队行打开切换面板；单团队不可切换
                        InfoRow(
                            label = "当前团队",
                            value = s.deptName.ifBlank { "未加入团队" },
                            action = if (s.canSwitch) "切换" else null,
                            onClick = if (s.canSwitch) OpenSheetAction(viewModel) else null,
                        )
                    }
                }
                Spacer(Modifier.height(28.dp))

                // 退出登录：先清会话，再交给导航回到登录
                GradientButton("退出登录", onClick = { SessionStore.clear(); onLogout() })
                Spacer(Modifier.height(14.dp))
                GradientButton(
                    "注销账号",
                    loading = s.deleting,
                    loadingText = "注销中…",
                    outlined = true,
                    onClick = viewModel::deleteAccount,
                )
                Spacer(Modifier.height(28.dp))
            }
        }
        SnackbarHost(
            hostState = snack,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp),
        )
    }

    // 切换团队面板
    if (s.sheetVisible) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = DismissSheetAction(viewModel),
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            Text(
                "切换团队",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp),
            )
            Text(
                "选择本次工作的团队",
                color = AppColors.subtle,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 22.dp),
            )
            Spacer(Modifier.height(10.dp))
            val depts = s.myDepts
            LazyColumn {
                items(
                    count = depts.size,
                    key = ItemKeyAt({ d: MyDept -> d.id }, depts),
                    contentType = ContentTypeAt(DefaultContentType, depts),
                ) { index -> DeptItem(depts, index, viewModel, state) }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String, action: String? = null, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 18.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.width(84.dp), color = AppColors.subtle, fontSize = 14.sp)
        Text(value, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
        if (action != null) {
            Text("$action ›", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
private fun RowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 18.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f),
    )
}

/** 团队面板中的一行：团队名（及地区），当前团队打勾；切换进行中时不可点。 */
@Composable
fun DeptRow(dept: MyDept, isSelected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = isSelected, enabled = enabled, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                dept.name.ifBlank { "未命名团队" },
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = if (enabled) MaterialTheme.colorScheme.onSurface else AppColors.subtle,
            )
            if (dept.district.isNotBlank()) {
                Text(dept.district, fontSize = 12.sp, color = AppColors.subtle, modifier = Modifier.padding(top = 2.dp))
            }
        }
        SelectionMark(selected = isSelected, circle = true)
    }
}
