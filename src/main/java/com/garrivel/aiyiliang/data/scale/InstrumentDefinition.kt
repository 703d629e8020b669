/*
 * Parses an instrument definition leniently from a JSON object, so missing or wrongly typed string
 * fields become empty strings through str, and toTrace later fills those blanks with fallbacks;
 * content may arrive either as a nested object or as a JSON-encoded string.
 */
package com.garrivel.aiyiliang.data.scale

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 仪器定义。
 *
 * 量表内容及其版本、语言与评分信息；[contentHash] 会写入 [InstrumentTrace]。
 */
data class InstrumentDefinition(
    val instrumentId: String,
    val instrumentVersion: String,
    val requestedLocale: String,
    val resolvedLocale: String,
    val availableLocales: List<String>,
    val versionStatus: String,
    val scoringVersion: String,
    val scoringPackRequired: Boolean,
    /** 内容指纹 */
    val contentHash: String,
    /** 仪器内容；缺失或无法解析为 JSON 对象时为 null */
    val content: JsonObject?,
) {
    companion object {
        fun fromJson(o: JsonObject): InstrumentDefinition {
            // A string is parsed as JSON, and if it fails to parse or parses to a non-object,
            // runCatching turns that into null; JSON null, numbers, booleans and arrays also yield
            // null.
            val content: JsonObject? = o.get("content")?.let { c ->
                when {
                    c.isJsonNull -> null
                    c.isJsonObject -> c.asJsonObject
                    c.isJsonPrimitive && c.asJsonPrimitive.isString ->
                        runCatching { JsonParser.parseString(c.asString).asJsonObject }.getOrNull()
                    else -> null
                }
            }
            // Non-primitive array elements are dropped, and a missing or non-array field gives an
            // empty list.
            val availableLocales: List<String> = o.get("availableLocales")?.takeIf { it.isJsonArray }
                ?.asJsonArray
                ?.mapNotNull { el -> if (el.isJsonPrimitive) el.asString else null }
                ?: emptyList()
            // scoringPackRequired is false when missing or non-primitive, and Gson reads a string
            // primitive as true only for "true" in any letter case.
            return InstrumentDefinition(
                instrumentId = o.str("instrumentId"),
                instrumentVersion = o.str("instrumentVersion"),
                requestedLocale = o.str("requestedLocale"),
                resolvedLocale = o.str("resolvedLocale"),
                availableLocales = availableLocales,
                versionStatus = o.str("versionStatus"),
                scoringVersion = o.str("scoringVersion"),
                scoringPackRequired = o.get("scoringPackRequired")?.takeIf { it.isJsonPrimitive }?.asBoolean
                    ?: false,
                contentHash = o.str("contentHash"),
                content = content,
            )
        }
    }
}
