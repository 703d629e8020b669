/*
 * Walks each question's headerFields in a scale definition, skipping entries that are not JSON
 * objects, and maps each field key to its label.
 */
package com.garrivel.aiyiliang.ui.answer

import android.content.Context
import com.google.gson.JsonObject
import com.garrivel.aiyiliang.data.scale.ScaleAssets

/** 由量表 def 的 headerFields 收集 key→标题（各题顶部信息头）。
 *  未传入 displayDef 时回落到 ScaleAssets 中的量表定义；出错时返回空表。 */
internal fun headerLabels(displayDef: JsonObject?, context: Context, scaleId: String): Map<String, String> = runCatching {
    val def = displayDef ?: ScaleAssets.def(context, scaleId)
    val labels = mutableMapOf<String, String>()
    def.array("questions").forEach { q ->
        q.takeIf { it.isJsonObject }?.asJsonObject?.array("headerFields")?.forEach { h ->
            val o = h.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            // Blank keys are skipped; a key repeated across questions keeps the label seen last,
            // since each later assignment overwrites the earlier one.
            if (o.str("key").isNotBlank()) labels[o.str("key")] = o.str("label")
        }
    }
    labels
}.getOrDefault(emptyMap())
