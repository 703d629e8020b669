/*
 * Renders the login screen from the state that LoginViewModel exposes. Text edits and clicks go
 * back to the view model, and the screen shows either the account/password form or the phone/code
 * form, depending on the selected tab. Two effects react to state changes: a non-blank message
 * appears in a snackbar and is then consumed, and a true loggedIn flag calls onLoggedIn. When the
 * view model makes centersVisible true, a modal bottom sheet lists the centers, and tapping one
 * calls selectCenter. Private helpers draw a single center row and the agreement line with its two
 * links.
 */
package com.garrivel.aiyiliang.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garrivel.aiyiliang.BuildConfig
import com.garrivel.aiyiliang.R
import com.garrivel.aiyiliang.data.api.LoginCenter
import com.garrivel.aiyiliang.ui.theme.AppColors
import com.garrivel.aiyiliang.ui.theme.AuthBackground
import com.garrivel.aiyiliang.ui.theme.AuthField
import com.garrivel.aiyiliang.ui.theme.EyeTrailing
import com.garrivel.aiyiliang.ui.theme.GlassCard
import com.garrivel.aiyiliang.ui.theme.GradientButton
import com.garrivel.aiyiliang.ui.theme.LoginTabs
import com.garrivel.aiyiliang.ui.theme.SelectionMark
import com.garrivel.aiyiliang.ui.theme.SendCodeButton

/** 登录页：账号 / 手机号 双 Tab。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    onRegister: () -> Unit,
    vm: LoginViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so new state is only delivered while the screen is at
    // least started, and each new value recomposes the screen.
    val s by vm.state.collectAsStateWithLifecycle()
    // The snackbar state is remembered so that the same host and its queue survive recomposition.
    val snack = remember { SnackbarHostState() }
    // The focus manager is used to close the keyboard on background taps and just before either
    // login call.
    val focus = LocalFocusManager.current
    // 平板/大屏（最小宽度 ≥ 600dp）时内容与控件整体放大 1.15 倍。
    val wide = LocalConfiguration.current.smallestScreenWidthDp >= 600
    // Every size below is multiplied by this value. For example, the 22f horizontal padding
    // becomes 25.3dp on a tablet and stays 22dp on a phone.
    val scale = if (wide) 1.15f else 1f

    // The effect is keyed on the message value. showSnackbar suspends until the snackbar leaves,
    // so consumeMessage runs after it has been shown. If a new message arrives first, this
    // coroutine is cancelled and the new text restarts the effect.
    LaunchedEffect(s.message) {
        val m = s.message
        if (!m.isNullOrBlank()) {
            snack.showSnackbar(m)
            vm.consumeMessage()
        }
    }
    // The effect is keyed on the flag, so the callback runs when loggedIn becomes true. It runs
    // again if the effect restarts while the flag is still true.
    LaunchedEffect(s.loggedIn) { if (s.loggedIn) onLoggedIn() }

    // A tap that no child consumes clears focus, which hides the keyboard. The Unit key means the
    // gesture detector is never restarted.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures(onTap = { focus.clearFocus() }) },
    ) {
        AuthBackground {
            // The inset paddings come before verticalScroll, so the scrollable area stays inside
            // the status bar, the navigation bar and the keyboard. imePadding shrinks the viewport
            // when the keyboard opens, so the lower fields can still be scrolled into view.
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = (22f * scale).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height((52f * scale).dp))

                Image(
                    painter = painterResource(R.drawable.logo_mark),
                    contentDescription = "爱医量表",
                    modifier = Modifier.size((68f * scale).dp).clip(RoundedCornerShape((20f * scale).dp)),
                )
                Spacer(Modifier.height((14f * scale).dp))
                Text("爱医量表", color = MaterialTheme.colorScheme.onBackground, fontSize = (28f * scale).sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height((6f * scale).dp))
                Text("专业评估量表 · 手机与平板", color = AppColors.subtle, fontSize = (13f * scale).sp)

                Spacer(Modifier.height((28f * scale).dp))

                // The card fills the available width up to a cap of 600dp on wide screens and
                // 460dp otherwise. A 360dp phone is below the cap, so the card spans its full
                // width minus the side padding.
                GlassCard(Modifier.widthIn(max = (if (wide) 600 else 460).dp).fillMaxWidth(), scale = scale) {
                    LoginTabs(
                        accountTab = s.tab == LoginTab.Account,
                        onSelectAccount = { vm.setTab(LoginTab.Account) },
                        onSelectPhone = { vm.setTab(LoginTab.Phone) },
                        scale = scale,
                    )

                    Spacer(Modifier.height((20f * scale).dp))

                    // Only the selected tab's fields are composed. Switching tabs does not clear
                    // the other tab's values, because they live in the view model state.
                    if (s.tab == LoginTab.Account) {
                        AuthField(
                            value = s.userCode,
                            onValueChange = vm::setUserCode,
                            placeholder = "账号",
                            scale = scale,
                        )
                        Spacer(Modifier.height((14f * scale).dp))
                        // The password is masked unless showPassword is true, and the eye icon
                        // flips that flag through togglePassword.
                        AuthField(
                            value = s.password,
                            onValueChange = vm::setPassword,
                            placeholder = "密码",
                            keyboardType = KeyboardType.Password,
                            transformation = if (s.showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                            scale = scale,
                            trailing = {
                                EyeTrailing(
                                    visible = s.showPassword,
                                    onToggle = vm::togglePassword,
                                    scale = scale,
                                )
                            },
                        )
                        Spacer(Modifier.height((24f * scale).dp))
                        // Focus is cleared before loginByAccount so the keyboard closes. The
                        // button shows its loading state while submitting is true.
                        GradientButton(
                            text = "登录",
                            loading = s.submitting,
                            scale = scale,
                            onClick = { focus.clearFocus(); vm.loginByAccount() },
                        )
                    } else {
                        AuthField(
                            value = s.phone,
                            onValueChange = vm::setPhone,
                            placeholder = "手机号",
                            keyboardType = KeyboardType.Phone,
                            scale = scale,
                        )
                        Spacer(Modifier.height((14f * scale).dp))
                        // The send button is enabled only when the phone text is exactly 11
                        // characters long, so 10 or 12 characters disable it. Its label and
                        // disabled state also depend on countdown and sendingCode from the state.
                        AuthField(
                            value = s.code,
                            onValueChange = vm::setCode,
                            placeholder = "验证码",
                            keyboardType = KeyboardType.Number,
                            scale = scale,
                            trailing = {
                                SendCodeButton(
                                    canSend = s.phone.length == 11,
                                    countdown = s.countdown,
                                    sending = s.sendingCode,
                                    onClick = vm::sendCode,
                                    scale = scale,
                                )
                            },
                        )
                        Spacer(Modifier.height((24f * scale).dp))
                        // This button shares the submitting flag with the account form, and it
                        // calls loginByPhone after clearing focus.
                        GradientButton(
                            text = "登录",
                            loading = s.submitting,
                            scale = scale,
                            onClick = { focus.clearFocus(); vm.loginByPhone() },
                        )
                    }
                }

                Spacer(Modifier.height((18f * scale).dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    Text("没有账号？", color = AppColors.subtle, fontSize = (14f * scale).sp)
                    Text(
                        "注册新账号",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = (14f * scale).sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onRegister() }
                            .padding(horizontal = (4f * scale).dp, vertical = (6f * scale).dp),
                    )
                }

                Spacer(Modifier.height((26f * scale).dp))
                // The agreement flag lives in the view model. The screen only displays it and
                // toggles it, and leaves any check to the view model's login calls.
                AgreementRow(checked = s.agreementChecked, onToggle = vm::toggleAgreement, scale = scale)
                Spacer(Modifier.height((24f * scale).dp))
            }
        }

        // The host is a sibling of AuthBackground inside the outer Box. This lets snackbars
        // overlay the scrolling content at the bottom, above the navigation bar.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp))
    }

    // 多团队选择面板：由用户挑一个团队进入
    if (s.centersVisible) {
        // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open
        // step.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // A swipe or a scrim tap calls dismissCenters. The sheet is composed only while
        // centersVisible is true, so it stays visible until the view model changes that flag.
        ModalBottomSheet(
            onDismissRequest = vm::dismissCenters,
            sheetState = sheetState,
            containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface,
        ) {
            Text(
                "选择登录团队",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp),
            )
            Text(
                "该账号可登录多个团队，请选择本次工作的团队",
                color = AppColors.subtle,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 22.dp),
            )
            Spacer(Modifier.height(10.dp))
            // A divider is drawn after every row except the last, so three centers give two
            // dividers. An empty list shows only the titles and the bottom spacer.
            s.centers.forEachIndexed { index, c ->
                CenterRow(c) { vm.selectCenter(c) }
                if (index != s.centers.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 22.dp),
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
                            .copy(alpha = 0.08f),
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws one tappable center as a full-width row with its name, an optional id line and a trailing
 * chevron.
 */
@Composable
private fun CenterRow(c: LoginCenter, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 22.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the chevron does not use, which keeps the
        // chevron at the right edge even with long names.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // A blank deptName falls back to a fixed placeholder label, so the row never shows
            // empty text.
            Text(
                c.deptName.ifBlank { "未命名团队" },
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
            )
            // The id line is omitted entirely when deptId is blank, so there is no "团队编号" label
            // with nothing after it.
            if (c.deptId.isNotBlank()) {
                Text(
                    "团队编号 ${c.deptId}",
                    fontSize = 12.sp,
                    color = AppColors.subtle,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        Text("›", fontSize = 22.sp, color = AppColors.subtle)
    }
}

/**
 * Draws the agreement line, with a toggleable mark followed by text that contains two links.
 */
@Composable
private fun AgreementRow(checked: Boolean, onToggle: () -> Unit, scale: Float = 1f) {
    // Both links share this style, which uses the theme's primary color and medium weight to set
    // them apart from the subtle body text.
    val linkStyles = TextLinkStyles(style = SpanStyle(color = androidx.compose.material3.MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium))
    // withLink wraps each title in a URL annotation, so the link text is tappable inside an
    // ordinary Text. The URLs come from BuildConfig fields.
    val text = buildAnnotatedString {
        append("我已阅读并同意")
        withLink(LinkAnnotation.Url(BuildConfig.AGREEMENT_URL, styles = linkStyles)) { append("《用户协议》") }
        append("和")
        withLink(LinkAnnotation.Url(BuildConfig.PRIVACY_URL, styles = linkStyles)) { append("《隐私政策》") }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // 选中标识：仅圆点区域可点击切换同意状态，文字中的协议名为链接
        Box(
            Modifier.clip(RoundedCornerShape((6f * scale).dp)).clickable { onToggle() }.padding((4f * scale).dp),
        ) {
            // The mark is drawn from the checked flag, and its size scales with the screen in the
            // same way as the rest of the row.
            SelectionMark(selected = checked, size = (18f * scale).dp)
        }
        Spacer(Modifier.size((6f * scale).dp))
        // Center alignment keeps wrapped lines balanced when the sentence runs longer than one
        // line on narrow screens.
        Text(text, color = AppColors.subtle, fontSize = (12f * scale).sp, lineHeight = (18f * scale).sp, textAlign = TextAlign.Center)
    }
}
