package com.garrivel.aiyiliang.ui.answer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.garrivel.aiyiliang.data.scale.ScaleApi
import com.garrivel.aiyiliang.ui.theme.AuthBackground
import com.garrivel.aiyiliang.ui.theme.Ink2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ResultScreen(recordId: String?, onBack: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    // Read once per composition entry; later changes to ResultHolder.value are not picked up.
    val localPayload = remember { ResultHolder.value }
    var remote by remember { mutableStateOf<JsonObject?>(null) }
    // Starts true only when a record must be fetched, so a fresh result never shows the loading
    // text.
    var loading by remember { mutableStateOf(recordId != null) }
    var loadErr by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(recordId) {
        if (recordId != null) {
            try {
                remote = ScaleApi.getScaleDataDetail(recordId)
            } catch (e: Exception) {
                loadErr = e.message ?: "记录加载失败"
            } finally {
                // Clears loading on success and failure alike, so an error still reaches the
                // content view.
                loading = false
            }
        } else {
            loading = false
        }
    }

    // A record id always selects the fetched record, so the local payload is ignored even when the
    // fetch fails; a failed fetch or a missing payload leaves the model null.
    val model = remember(remote, localPayload, recordId) {
        when {
            recordId != null && remote != null -> buildHistoryModel(remote!!)
            recordId == null && localPayload != null -> buildFreshModel(localPayload)
            else -> null
        }
    }

    // 按量表加载表头字段文案（无量表时为空）。
    val scaleId = model?.archive?.let { str(it, "scaleId") } ?: ""
    var headerFields by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    LaunchedEffect(scaleId) {
        // Without a scale id the header labels stay empty.
        if (scaleId.isBlank()) return@LaunchedEffect
        headerFields = withContext(Dispatchers.IO) { loadHeaderLabels(context, scaleId) }
    }

    // 分析弹框状态与分析错误提示。
    var showAnalysis by remember { mutableStateOf(false) }
    var analysisErr by remember { mutableStateOf<String?>(null) }

    AuthBackground {
        if (loading) {
            Column(
                modifier = Modifier.fillMaxSize().statusBarsPadding(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("正在加载记录…", fontSize = 24.sp, color = Ink2)
            }
        } else {
            resultContent(model, loadErr, recordId, headerFields, onDone, onBack, { showAnalysis = true }, { analysisErr = it })
        }
    }

    // Copied to a local so the dialog text reads a non-null value.
    val msg = analysisErr
    if (!msg.isNullOrBlank()) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { analysisErr = null },
            confirmButton = { androidx.compose.material3.TextButton(onClick = { analysisErr = null }) { Text("好的", fontSize = 22.sp) } },
            title = { Text("提示") },
            text = { Text(msg, fontSize = 21.sp) },
        )
    }
}
