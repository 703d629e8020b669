/*
 * Builds an InstrumentTrace from an InstrumentDefinition, replacing each blank field with local
 * data, or from local data alone, with the str helper reading string fields on both paths.
 */
package com.garrivel.aiyiliang.data.scale

import com.google.gson.JsonObject

/** 由仪器定义构造 trace；空白字段回退到本地值、默认语言与未校验状态。 */
fun InstrumentDefinition.toTrace(scaleId: String, localVersion: Int, localDef: JsonObject?): InstrumentTrace {
    val id = instrumentId.ifBlank { scaleId }
    val version = instrumentVersion.ifBlank { localVersion.toString() }
    // Two fallbacks apply in order: resolved, then requested, then zh-CN, so a blank resolved
    // locale with requested en-US gives en-US.
    val locale = resolvedLocale.ifBlank { requestedLocale.ifBlank { ScaleLocale.DEFAULT } }
    // The local scoringVersion is consulted only when the definition's is blank, and "1" is used
    // if both are blank or missing.
    val scoring = scoringVersion.ifBlank { localDef?.str("scoringVersion").orEmpty().ifBlank { "1" } }
    val status = versionStatus.ifBlank { "UNVERIFIED" }
    return InstrumentTrace(
        instrumentId = id,
        instrumentVersion = version,
        instrumentLocale = locale,
        scoringVersion = scoring,
        instrumentStatus = status,
        instrumentContentHash = contentHash,
    )
}

/** 仅由本地定义构造的 trace：无内容指纹，status=UNVERIFIED。 */
fun localTrace(scaleId: String, localVersion: Int, localDef: JsonObject?): InstrumentTrace =
    InstrumentTrace(
        instrumentId = scaleId,
        instrumentVersion = localVersion.toString(),
        instrumentLocale = ScaleLocale.DEFAULT,
        scoringVersion = localDef?.str("scoringVersion").orEmpty().ifBlank { "1" },
        instrumentStatus = "UNVERIFIED",
        instrumentContentHash = "",
    )

/** 字符串字段安全取值（缺失或非原始值回空串）。 */
internal fun JsonObject.str(key: String): String {
    val v = get(key) ?: return ""
    // Objects, arrays and JSON null give an empty string, while numbers and booleans come back in
    // string form.
    return if (v.isJsonPrimitive) v.asString else ""
}
