/*
 * Supplies shared Compose pieces for the sign-in and sign-up screens: a gradient background with
 * two drawn glow circles, a raised rounded card, a single-line input row with an optional trailing
 * slot, a code-sending pill, a filled or outlined action button, a two-option tab row and an error
 * line. Each composable calls isSystemInDarkTheme itself, so colors follow the system setting
 * without a parameter. Sizes and font sizes are multiplied by scale, except the 1.dp borders and
 * the spinner's 2.dp stroke. Callers own all state (text, password visibility, countdown, selected
 * tab) and pass it in with callbacks.
 */
package com.garrivel.aiyiliang.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivel.aiyiliang.R

/**
 * 登录/注册共用的组件：背景、毛玻璃卡片、输入框、按钮与分段 Tab。
 *
 * 明暗跟随系统夜间模式；[scale] 统一缩放尺寸与字号。
 */

@Composable
fun rememberIsDark(): Boolean = isSystemInDarkTheme()

/**
 * 登录/注册页背景：纵向渐变 + 两团大范围浅色光晕，
 * 让毛玻璃卡片背后有可透出的层次。
 */
@Composable
fun AuthBackground(content: @Composable BoxScope.() -> Unit) {
    // verticalGradient spreads the palette's colors evenly from the top edge to the bottom edge of
    // the box.
    val isDark = isSystemInDarkTheme()
    val palette = if (isDark) AppColors.darkBackground else AppColors.lightBackground
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(palette)),
    ) {
        // The canvas is emitted before content, so the glows are painted underneath it; radii use
        // minDimension, so on a 400x800 box the top-right circle has radius 220 centered at (368,
        // 48) and spills past the edges.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // 右上光晕。
            drawCircle(
                color = Color(if (isDark) 0x223FA0B5 else 0x4D8FC9D6),
                radius = size.minDimension * 0.55f,
                center = Offset(size.width * 0.92f, size.height * 0.06f),
            )
            // 左下光晕。
            drawCircle(
                color = Color(if (isDark) 0x1F2F6B7C else 0x3D8CC5B4),
                radius = size.minDimension * 0.48f,
                center = Offset(size.width * 0.04f, size.height * 0.82f),
            )
        }
        // Runs in BoxScope, so callers can align their children within the full-screen box.
        content()
    }
}

/** 毛玻璃卡片容器：圆角面板 + 细亮边 + 投影。 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    content: @Composable ColumnScope.() -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    // Corner radius and shadow scale together; at scale 1.2 the radius becomes 33.6dp.
    val shape = RoundedCornerShape(28.dp * scale)
    // 细亮边 + 投影，让面板从背景中浮起。
    Surface(
        modifier = modifier,
        shape = shape,
        color = if (isDark) Color(0xFF1A2A31) else Color(0xFFF9FCFC),
        shadowElevation = 10.dp * scale,
        border = BorderStroke(
            1.dp,
            if (isDark) Color(0x33FFFFFF) else Color(0xE6FFFFFF),
        ),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp * scale, vertical = 22.dp * scale),
            content = content,
        )
    }
}

/**
 * 输入框：无前置图标，占位文字左对齐；
 * 尾部可由调用方传入眼睛/验证码按钮。
 */
@Composable
fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    transformation: VisualTransformation = VisualTransformation.None,
    scale: Float = 1f,
    trailing: (@Composable () -> Unit)? = null,
) {
    val isDark = isSystemInDarkTheme()
    val shape = RoundedCornerShape(16.dp * scale)
    // clip comes before background so the fill follows the rounded shape; padding is applied last
    // so it insets the field and the trailing slot, with a smaller end inset leaving room for a
    // trailing button.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp * scale)
            .clip(shape)
            .background(if (isDark) Color(0xFF1D323A) else Color(0xA6FFFFFF))
            .border(1.dp, if (isDark) Color(0xFF2B4650) else AppColors.fieldLine, shape)
            .padding(start = 16.dp * scale, end = 8.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) 让输入框填满剩余空间；占位文字与输入内容叠放。
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder is composed first and the text field after it in the same Box, so
            // typed text overlays the spot where the placeholder was; it disappears as soon as
            // value is non-empty.
            if (value.isEmpty()) {
                Text(text = placeholder, color = AppColors.subtle, fontSize = 15.sp * scale)
            }
            // The field is fully controlled: if the caller's onValueChange does not update value,
            // the displayed text does not change.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    fontSize = 15.sp * scale,
                    color = if (isDark) Color(0xFFE8F1F3) else AppColors.ink,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                singleLine = true,
                visualTransformation = transformation,
                cursorBrush = SolidColor(AppColors.brandStart),
            )
        }
        // With no trailing content the weighted Box takes the whole row width.
        trailing?.invoke()
    }
}

/**
 * 显隐密码按钮，用于 [AuthField] 的 trailing 槽位。
 * [visible] 为当前是否明文显示。
 */
@Composable
fun EyeTrailing(
    visible: Boolean,
    onToggle: () -> Unit,
    scale: Float = 1f,
) {
    // A 40dp box with 20dp corners forms a circle, giving a tap target twice the icon's size.
    Box(
        modifier = Modifier
            .size(40.dp * scale)
            .clip(RoundedCornerShape(20.dp * scale))
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // The icon shows the current state while the description names the action a tap performs,
        // e.g. visible=true shows the open eye and reads as hiding the password.
        Icon(
            painter = painterResource(if (visible) R.drawable.ic_eye else R.drawable.ic_eye_off),
            contentDescription = if (visible) "隐藏密码" else "显示密码",
            modifier = Modifier.size(20.dp * scale),
            tint = AppColors.subtle,
        )
    }
}

/** 发送验证码的小胶囊按钮（用于手机验证码输入框 trailing）。不可发送、倒计时中或发送中时禁用。 */
@Composable
fun SendCodeButton(
    canSend: Boolean,
    countdown: Int,
    sending: Boolean,
    onClick: () -> Unit,
    scale: Float = 1f,
) {
    // All three conditions must hold; canSend true with countdown 30 is inactive and shows "30s".
    // A negative countdown also makes it inactive while showing the idle label.
    val active = canSend && countdown == 0 && !sending
    Box(
        modifier = Modifier
            .padding(end = 4.dp * scale)
            .height(32.dp * scale)
            .width(78.dp * scale)
            .clip(RoundedCornerShape(16.dp * scale))
            .background(
                if (active) {
                    // The gradient ends on the enclosing MaterialTheme's primary color, so it
                    // depends on the theme in scope.
                    Brush.horizontalGradient(listOf(AppColors.brandStart, MaterialTheme.colorScheme.primary))
                } else {
                    Brush.horizontalGradient(listOf(Color(0xFFB8CBD1), Color(0xFFA9BEC5)))
                },
            )
            .clickable(enabled = active, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = when {
                // sending is checked first, so its label wins even while a countdown is still
                // positive.
                sending -> "发送中"
                countdown > 0 -> "${countdown}s"
                else -> "发送"
            },
            color = Color.White,
            fontSize = 13.sp * scale,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * 渐变 / 轮廓主按钮。
 *
 * @param outlined 为 true 时绘制描边（次要动作），分隔而非竞争主动作；
 *        为 false（默认）时为品牌渐变实心（主动作）。
 */
@Composable
fun GradientButton(
    text: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    loadingText: String = "登录中…",
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
    scale: Float = 1f,
    onClick: () -> Unit,
) {
    // Loading counts as inactive, so taps are ignored while a request is in progress.
    val active = enabled && !loading
    // The inactive case is checked first, so a disabled outlined button gets the grey fill too,
    // while its border below still depends only on outlined.
    val brush = when {
        !active -> Brush.horizontalGradient(listOf(Color(0xFFB8CBD1), Color(0xFFA9BEC5)))
        // Both stops are the same color, giving a flat translucent fill through the gradient API.
        outlined -> Brush.horizontalGradient(listOf(Color(0x33FFFFFF), Color(0x33FFFFFF)))
        else -> Brush.horizontalGradient(listOf(AppColors.brandStart, AppColors.brandEnd))
    }
    // 26dp is half of the 52dp height, and both scale together, so the ends stay fully round.
    val shape = RoundedCornerShape(26.dp * scale) // 半高圆角，药丸形
    val border = if (outlined) {
        Modifier.border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.45f), shape)
    } else {
        Modifier
    }
    // clickable follows clip, so the press ripple is bounded by the pill shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp * scale)
            .clip(shape)
            .background(brush)
            .then(border)
            .clickable(enabled = active, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the label is replaced by a spinner plus loadingText; its default is the
        // login wording, so other flows pass their own.
        if (loading) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(17.dp * scale),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp * scale))
                Text(loadingText, color = Color.White, fontSize = 16.sp * scale)
            }
        } else {
            // Outlined buttons use the primary color for text; all others, including disabled
            // ones, use white.
            Text(
                text = text,
                color = if (outlined) MaterialTheme.colorScheme.primary else Color.White,
                fontSize = 16.sp * scale,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * 登录/注册分段 Tab（账号密码 / 手机验证码）。选中项为实心胶囊，
 * 未选中项透明融入面板。
 */
@Composable
fun LoginTabs(
    accountTab: Boolean,
    onSelectAccount: () -> Unit,
    onSelectPhone: () -> Unit,
    scale: Float = 1f,
) {
    val isDark = isSystemInDarkTheme()
    // The row acts as a tinted track; its 4dp padding and 4dp gap frame the pills inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp * scale))
            .background(if (isDark) Color(0x33FFFFFF) else Color(0x0E102A34))
            .padding(4.dp * scale),
        horizontalArrangement = Arrangement.spacedBy(4.dp * scale),
        verticalAlignment = Alignment.Top,
    ) {
        // Both pills have weight 1f, so they split the width equally, and selection comes from one
        // boolean, so exactly one pill is selected at any time.
        TabPill("账号密码", accountTab, Modifier.weight(1f), scale, onSelectAccount)
        TabPill("手机验证码", !accountTab, Modifier.weight(1f), scale, onSelectPhone)
    }
}

/**
 * Renders one tab; it stays clickable when already selected, so tapping the active tab still
 * invokes its callback.
 */
@Composable
private fun TabPill(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    onClick: () -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    Box(
        modifier = modifier
            .height(40.dp * scale)
            .clip(RoundedCornerShape(20.dp * scale))
            .background(
                when {
                    // The dark case must precede the plain selected case, since selected alone
                    // would match in both modes.
                    selected && isDark -> Color(0xFF27424B)
                    selected -> Color.White
                    else -> Color.Transparent
                },
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) {
                if (isDark) Color(0xFFE8F1F3) else AppColors.ink
            } else {
                AppColors.subtle
            },
            fontSize = 14.sp * scale,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** 内联错误提示行；[text] 为空时不渲染。 */
@Composable
fun InlineError(text: String?, scale: Float = 1f) {
    // Null, empty and whitespace-only text all render nothing and reserve no space; after this
    // return, text is smart-cast to a non-null String.
    if (text.isNullOrBlank()) return
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp * scale),
        color = MaterialTheme.colorScheme.error,
        fontSize = 13.sp * scale,
    )
}
