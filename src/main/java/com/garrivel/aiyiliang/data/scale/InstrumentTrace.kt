/*
 * Holds six string fields that identify the instrument behind a result and serializes them into a
 * flat JSON object whose keys match the property names.
 */
package com.garrivel.aiyiliang.data.scale

import com.google.gson.JsonObject

/**
 * 仪器 trace。
 *
 * - [instrumentId]：仪器 id
 * - [instrumentVersion]：仪器版本
 * - [instrumentLocale]：生效语言（含回退）
 * - [scoringVersion]：评分规则版本
 * - [instrumentStatus]：版本状态，未知时为 `UNVERIFIED`
 * - [instrumentContentHash]：内容指纹；无指纹时为空
 */
data class InstrumentTrace(
    val instrumentId: String,
    val instrumentVersion: String,
    val instrumentLocale: String,
    val scoringVersion: String,
    val instrumentStatus: String,
    val instrumentContentHash: String,
) {
    /** 序列化为 JSON。 */
    fun toJson(): JsonObject {
        val o = JsonObject()
        o.addProperty("instrumentId", instrumentId)
        o.addProperty("instrumentVersion", instrumentVersion)
        o.addProperty("instrumentLocale", instrumentLocale)
        o.addProperty("scoringVersion", scoringVersion)
        o.addProperty("instrumentStatus", instrumentStatus)
        // A blank hash, as produced by localTrace, is still written as an empty string rather than
        // left out.
        o.addProperty("instrumentContentHash", instrumentContentHash)
        return o
    }
}
