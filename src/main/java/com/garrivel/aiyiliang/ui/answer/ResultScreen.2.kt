package com.garrivel.aiyiliang.ui.answer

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivel.aiyiliang.ui.theme.AppColors
import com.garrivel.aiyiliang.ui.theme.GradientButton

// Body shown inside the auth background: title row, result area and the finishing button.
@Composable
private fun ResultScreenBody(
    model: ResultModel?,
    backTarget: String?,
    onDone: () -> Unit,
    onBack: () -> Unit,
    loadingState: MutableState<Boolean>,
    feedbackState: MutableState<String?>,
    answersState: MutableState<Map<String, String>>,
    expandedState: MutableState<Boolean>,
    selectedState: MutableState<String>,
    boxScope: BoxScope
) {
    Column(
        modifier = with(boxScope) {
            // align is a BoxScope member, so it has to be built inside with(boxScope). widthIn
            // comes before fillMaxSize, so on wide screens the column fills at most 720dp and
            // stays centred at the top.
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
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Text("‹", color = MaterialTheme.colorScheme.onBackground, fontSize = 30.sp)
            }
            // A null model or a blank title both fall back to the default heading.
            val title = model?.title?.takeIf { it.isNotBlank() } ?: "评估结果"
            Text(title, modifier = Modifier.padding(start = 6.dp), color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        when {
            // Branch order sets priority: loading hides everything, and any non-null feedback
            // hides the result even when a model is present.
            loadingState.value -> {
                Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            }
            feedbackState.value != null -> Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
            ) {
                // orEmpty is needed because a MutableState value is not smart-cast after the null
                // check above.
                Text(feedbackState.value.orEmpty(), modifier = Modifier.padding(22.dp), color = AppColors.subtle, fontSize = 14.sp)
            }
            model == null -> {
                Text("暂无结果", color = AppColors.subtle, fontSize = 14.sp)
            }
            else -> {
                val answers = answersState.value
                ResultContent(
                    model = model,
                    answers = answers,
                    expanded = expandedState.value,
                    onToggle = { expandedState.value = !expandedState.value },
                    onSelect = { selectedState.value = it }
                )
            }
        }
        Spacer(modifier = Modifier.height(22.dp))
        // The label depends only on whether backTarget is set. Both labels call the same onDone.
        GradientButton(text = if (backTarget != null) "返回" else "完成", onClick = onDone)
        Spacer(modifier = Modifier.height(30.dp))
    }
}
