/*
 * Renders one patient row as a card and routes its three actions: toggling the row in the view
 * model, opening a scale, and adding a scale for the row's visit window. Opening a scale either
 * shows a stored result or starts answering a bundled scale, and sets a message when neither is
 * possible.
 */
package com.garrivel.aiyiliang.ui.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garrivel.aiyiliang.data.scale.CurrentVisit
import com.garrivel.aiyiliang.data.scale.ScaleAssets
import com.garrivel.aiyiliang.data.scale.VisitContext
import com.garrivel.aiyiliang.data.scale.toVisitContext
import com.garrivel.aiyiliang.ui.patients.PatientRow
import com.garrivel.aiyiliang.ui.patients.PatientsViewModel

/** 单个患者条目。 */
@Composable
fun LazyItemScope.PatientItem(
    index: Int,
    items: List<PatientRow>,
    viewModel: PatientsViewModel,
    context: Context,
    onOpenResult: (String) -> Unit,
    onOpenAnswer: (String) -> Unit,
    onAddScale: (VisitContext) -> Unit,
) {
    // index must lie within items, or the lookup throws.
    val row = items[index]
    PatientCard(
        row,
        { viewModel.toggle(row) },
        // 已填且有 scaleDataId 时查看结果；否则按 scaleId 或 scaleCode 查找内置量表后作答，
        // 未内置则提示。
        { scale ->
            if (scale.filled && scale.scaleDataId.isNotBlank()) {
                onOpenResult(scale.scaleDataId)
            } else {
                val metas = ScaleAssets.meta(context)
                // Either the scale's id or its code may match a bundled scaleId, and the first
                // match in meta order wins.
                val meta = metas.firstOrNull { it.scaleId == scale.scaleId || it.scaleId == scale.scaleCode }
                if (meta != null) {
                    // The shared visit context is set before onOpenAnswer runs, so it is already
                    // in place when the callback fires.
                    CurrentVisit.value = row.window.toVisitContext()
                    onOpenAnswer(meta.scaleId)
                } else {
                    viewModel.setMessage("该量表暂未内置")
                }
            }
        },
        {
            // Here the visit context goes straight to the callback and CurrentVisit is left
            // unchanged.
            onAddScale(row.window.toVisitContext())
        },
    )
}
