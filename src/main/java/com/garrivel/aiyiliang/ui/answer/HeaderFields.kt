/*
 * Reads a scale definition and collects each question's header field keys with their labels, in
 * the order met.
 */
package com.garrivel.aiyiliang.ui.answer

import android.content.Context
import com.google.gson.JsonObject
import com.garrivel.aiyiliang.data.scale.ScaleAssets

/** 某量表各题 headerFields 的 key → label；解析失败时返回空表。 */
suspend fun loadHeaderFields(context: Context, scaleId: String): Map<String, String> =
    runCatching {
        val def = ScaleAssets.def(context, scaleId)
        // Keeps insertion order; a key seen again stays in its first position but takes the later
        // label.
        val out = linkedMapOf<String, String>()
        def.array("questions").forEach { qEl ->
            val q = (qEl as? JsonObject) ?: return@forEach
            q.array("headerFields").forEach { hEl ->
                val h = (hEl as? JsonObject) ?: return@forEach
                val key = h.str("key")
                if (key.isNotBlank()) out[key] = h.str("label")
            }
        }
        out
    }.getOrElse { emptyMap() }
