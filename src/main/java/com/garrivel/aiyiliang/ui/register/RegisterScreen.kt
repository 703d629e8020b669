/*
 * Shows a phone-verification registration form and passes its input and actions to
 * RegisterViewModel. The composable observes the view model's state flow, and each field writes
 * back through a matching setter, while the send-code and register buttons call the view model's
 * actions. Two effects react to state changes: a non-blank message appears in a snackbar and is
 * then consumed, and a true registered flag shows a toast and calls onBack. The back arrow and the
 * login link also call onBack, so the caller decides where navigation goes.
 */
package com.garrivel.aiyiliang.ui.register

import android.widget.Toast
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garrivel.aiyiliang.R
import com.garrivel.aiyiliang.ui.theme.AppColors
import com.garrivel.aiyiliang.ui.theme.AuthBackground
import com.garrivel.aiyiliang.ui.theme.AuthField
import com.garrivel.aiyiliang.ui.theme.GlassCard
import com.garrivel.aiyiliang.ui.theme.GradientButton
import com.garrivel.aiyiliang.ui.theme.SendCodeButton

@Composable
fun RegisterScreen(
    onBack: () -> Unit,
    viewModel: RegisterViewModel = viewModel(),
) {
    // Collection stops while the lifecycle is below STARTED, and every new state emitted by the
    // view model triggers a recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // remember keeps one SnackbarHostState across recompositions, so a snackbar that is showing is
    // not lost when state changes.
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // The effect restarts whenever message changes, and showSnackbar suspends until the snackbar
    // is dismissed. So consumeMessage runs only after the snackbar is gone. If a new message
    // arrives first, this coroutine is cancelled and the older message is never consumed here.
    // Null or blank messages are left untouched.
    LaunchedEffect(state.message) {
        state.message?.takeIf { it.isNotBlank() }?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeMessage()
        }
    }
    // On first composition registered is false, so nothing happens. The effect fires only when the
    // key flips to true, showing a toast and then handing control back through onBack.
    LaunchedEffect(state.registered) {
        if (state.registered) {
            Toast.makeText(context, "注册成功，请使用新账号登录", Toast.LENGTH_SHORT).show()
            onBack()
        }
    }

    // The outer Box lets the SnackbarHost sit on top of the scrolling form at the bottom centre
    // instead of scrolling with it.
    Box(Modifier.fillMaxSize()) {
        AuthBackground {
            // imePadding comes before verticalScroll, so the scroll viewport shrinks when the
            // keyboard opens and lower fields can still be scrolled into view. The horizontal
            // padding is applied inside the scrolling content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(18.dp))
                // The 460dp cap is shared by the header row, subtitle and card, so all three stay
                // aligned on wide screens.
                Row(Modifier.fillMaxWidth().widthIn(max = 460.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                        Icon(painterResource(R.drawable.ic_arrow_back), "返回", modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onBackground)
                    }
                    Spacer(Modifier.width(6.dp))
                    Text("创建账户", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))
                // The start padding of 46dp equals the 40dp back button plus the 6dp spacer, which
                // lines the subtitle up under the title text.
                Text("通过手机验证码完成账户注册", modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth().padding(start = 46.dp), color = AppColors.subtle, fontSize = 13.sp)
                Spacer(Modifier.height(22.dp))
                GlassCard(modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth()) {
                    AuthField(state.phone, viewModel::setPhone, "手机号（必填）", keyboardType = KeyboardType.Phone)
                    Spacer(Modifier.height(14.dp))
                    // The send-code button is only active once an 11-digit phone number is entered
                    AuthField(state.code, viewModel::setCode, "短信验证码（必填）", keyboardType = KeyboardType.Number, trailing = { SendCodeButton(state.phone.length == 11, state.countdown, state.sendingCode, viewModel::sendCode) })
                    Spacer(Modifier.height(14.dp))
                    AuthField(state.realName, viewModel::setRealName, "真实姓名（必填）")
                    Spacer(Modifier.height(14.dp))
                    AuthField(state.employer, viewModel::setEmployer, "所属单位（选填）")
                    Spacer(Modifier.height(14.dp))
                    AuthField(state.email, viewModel::setEmail, "邮箱（选填）", keyboardType = KeyboardType.Email)
                    Spacer(Modifier.height(24.dp))
                    // submitting drives the button's loading state, and the button shows the
                    // loading text while registration is in progress.
                    GradientButton("注册", loading = state.submitting, loadingText = "注册中…", onClick = viewModel::register)
                }
                Spacer(Modifier.height(18.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("已有账号？", color = AppColors.subtle, fontSize = 14.sp)
                    // This link calls the same onBack as the back arrow.
                    Text("去登录", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(horizontal = 4.dp, vertical = 6.dp))
                }
                Spacer(Modifier.height(28.dp))
            }
        }
        // navigationBarsPadding keeps snackbars above the system navigation bar. Because the host
        // is declared after the background, it draws over the form.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp))
    }
}
