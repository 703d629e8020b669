/*
 * Wraps the web console scale endpoints behind suspend functions. Each one calls ApiClient.data
 * and accepts either a bare JSON array or an object that holds the array under "list" or
 * "records". It then maps each element into ScaleCategory, ScaleDictItem, PatientWindow,
 * VisitScale or ScaleRecord, trying alternative key spellings. A null or unexpected response gives
 * an empty list for list queries, while instrument and detail lookups throw through error(). The
 * private str, bool and int extensions return "", false and 0 for absent or non-primitive fields,
 * so the fallbacks depend on blank checks. hasSavedRecord reuses getMineScales and parseTime to
 * confirm that a save reached the server.
 */
package com.garrivel.aiyiliang.data.scale

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.garrivel.aiyiliang.data.api.ApiClient
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

/**
 * 量表接口封装。
 */
object ScaleApi {

    private const val LOG_TAG = "AYLB"
    /**
     * Path prefix placed in front of every endpoint below.
     */
    private const val API = "/api/v1/webconsole"
    // ---------- 字典 ----------

    suspend fun getScaleCategories(): List<ScaleCategory> {
        // A null result from ApiClient.data ends with an empty list instead of an error.
        val d = ApiClient.data("$API/scale/categories", "GET") ?: return emptyList()
        val arr: JsonArray = when {
            d.isJsonArray -> d.asJsonArray
            // An object response counts only when "list" holds an array; any other shape gives an
            // empty list.
            d.isJsonObject -> d.asJsonObject.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // uuid is preferred and categoryId is the fallback, and entries with neither are
            // dropped. A blank name falls back to the id, so {"categoryId":"7"} becomes
            // ScaleCategory("7", "7").
            val id = o.str("uuid").ifBlank { o.str("categoryId") }
            val name = o.str("categoryName").ifBlank { o.str("name") }
            if (id.isBlank()) null else ScaleCategory(id, name.ifBlank { id })
        }
    }

    suspend fun getScaleList(categoryId: String = ""): List<ScaleDictItem> {
        // A blank categoryId sends no filter, so the server decides which scales come back.
        val q = if (categoryId.isBlank()) emptyMap() else mapOf("categoryId" to categoryId)
        logParams("GET /scale/list", q)
        val d = ApiClient.data("$API/scale/list", "GET", null, null, q) ?: return emptyList()
        val arr: JsonArray = when {
            d.isJsonArray -> d.asJsonArray
            // "list" takes precedence over "records". If "list" exists but is not an array,
            // "records" is never tried and the result is empty.
            d.isJsonObject -> (d.asJsonObject.get("list") ?: d.asJsonObject.get("records"))
                ?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // The code is chosen from scaleCode, then scaleId, then uuid. When uuid is blank it
            // reuses that code, so both fields are always non-blank.
            val scaleCode = o.str("scaleCode").ifBlank { o.str("scaleId") }.ifBlank { o.str("uuid") }
            if (scaleCode.isBlank()) null else ScaleDictItem(
                uuid = o.str("uuid").ifBlank { scaleCode },
                scaleCode = scaleCode,
                scaleName = o.str("scaleName").ifBlank { o.str("title") },
                scaleType = o.str("scaleType").ifBlank { o.str("category") },
                status = o.str("status"),
                categoryId = o.str("categoryId"),
                version = o.int("version"),
                scaleOrder = o.int("scaleOrder")
            )
        }
    }

    // ---------- 我的量表（按访视窗分组）----------

    suspend fun getMinePatients(moduleId: String = "", pageIndex: Int = 1, pageSize: Int = 100): List<PatientWindow> {
        // Paging values go out as strings, and moduleId is added only when it is non-blank.
        val q = mutableMapOf("pageIndex" to pageIndex.toString(), "pageSize" to pageSize.toString())
        if (moduleId.isNotBlank()) q["moduleId"] = moduleId
        logParams("GET /scale/mine/patients", q)
        val d = ApiClient.data("$API/scale/mine/patients", "GET", null, null, q) ?: return emptyList()
        val arr: JsonArray = when {
            // The object form is checked first here and reads "records", unlike the category and
            // visit-scale calls, which read "list".
            d.isJsonObject -> d.asJsonObject.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
            d.isJsonArray -> d.asJsonArray
            else -> null
        } ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // No element is dropped. An object with none of the keys yields a PatientWindow whose
            // fields are all blank strings.
            PatientWindow(
                patientsIndex = o.str("patientsIndex").ifBlank { o.str("patientIndex") },
                patientsID = o.str("patientsID").ifBlank { o.str("patientsId") },
                patientsName = o.str("patientsName").ifBlank { o.str("patientName") },
                age = o.str("age"),
                sex = o.str("patientsSex").ifBlank { o.str("sex") },
                birthDate = o.str("patientsDOB").ifBlank { o.str("birthDate") },
                moduleId = o.str("moduleId"),
                moduleTitle = o.str("moduleTitle"),
                windowId = o.str("windowId"),
                windowTitle = o.str("windowTitle"),
                followDate = o.str("windowFollowDate").ifBlank { o.str("followDate") },
                followStatus = o.str("followStatus")
            )
        }
    }

    suspend fun getPatientScales(windowId: String, patientIndex: String): List<VisitScale> {
        // Both ids are sent even when blank.
        val q = mapOf("windowId" to windowId, "patientIndex" to patientIndex)
        val d = ApiClient.data("$API/scale/mine/patient/scales", "GET", null, null, q) ?: return emptyList()
        val arr: JsonArray = when {
            d.isJsonArray -> d.asJsonArray
            d.isJsonObject -> d.asJsonObject.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // required is true when isRequired is the primitive 1 or when the "required" flag is
            // true. sortedBy on !required puts required scales first, because false sorts before
            // true. The sort is stable, so server order is kept within each group.
            VisitScale(
                scaleId = o.str("scaleId"),
                scaleCode = o.str("scaleCode").ifBlank { o.str("scaleId") },
                scaleName = o.str("scaleName"),
                filled = o.bool("filled"),
                scaleDataId = o.str("scaleDataId"),
                totalScore = o.str("totalScore"),
                resultGrade = o.str("resultGrade"),
                required = o.get("isRequired")?.takeIf { e -> e.isJsonPrimitive }?.asInt == 1
                    || o.bool("required"),
                recordedTime = o.str("recordedTime")
            )
        }.sortedBy { !it.required }
    }

    // ---------- 全部量表（日期区间）----------

    suspend fun getMineScales(
        startTime: String, endTime: String, pageIndex: Int = 1, pageSize: Int = 500
    ): List<ScaleRecord> {
        // The default pageSize of 500 lets one call cover most date ranges without paging.
        val q = mapOf(
            "startTime" to startTime, "endTime" to endTime,
            "pageIndex" to pageIndex.toString(), "pageSize" to pageSize.toString()
        )
        val d = ApiClient.data("$API/scale/mine/scales", "GET", null, null, q) ?: return emptyList()
        val arr: JsonArray = when {
            d.isJsonObject -> d.asJsonObject.get("records")?.takeIf { it.isJsonArray }?.asJsonArray
            d.isJsonArray -> d.asJsonArray
            else -> null
        } ?: return emptyList()
        // Elements that are not objects are skipped. Every object yields a record, with "—" as the
        // score text when no number can be found.
        return arr.mapNotNull { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // 兼容 totalScore 为数值或字符串两种形态：统一转成展示用字符串
            val scoreNum = o.get("totalScore")
                ?.takeIf { it.isJsonPrimitive && !it.asJsonPrimitive.isString }
                ?.asDouble
                ?: o.str("totalScore").takeIf { it.isNotBlank() && it != "null" }?.toDoubleOrNull()
            val results = o.get("results")?.takeIf { it.isJsonArray }?.asJsonArray
            // When there is no usable totalScore, the score is taken from the results array. When
            // that array is also absent, the placeholder "—" is used.
            val score = when {
                scoreNum != null -> trimNumber(scoreNum)
                results == null -> "—"
                else -> {
                    val objs = results.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
                    // The total row is the first one marked TOTAL_SCORE or named with 总分 that has
                    // a primitive valueNumeric. Otherwise, a lone result row with a numeric value
                    // is used.
                    val totalRow = objs.firstOrNull {
                        (it.str("indicatorType") == "TOTAL_SCORE" || it.str("indicatorName").contains("总分")) &&
                            it.get("valueNumeric")?.isJsonPrimitive == true
                    } ?: objs.singleOrNull()?.takeIf { it.get("valueNumeric")?.isJsonPrimitive == true }
                    totalRow?.get("valueNumeric")?.asDouble?.let { trimNumber(it) } ?: "—"
                }
            }
            ScaleRecord(
                uuid = o.str("uuid"),
                scaleId = o.str("scaleId"),
                scaleName = o.str("scaleName"),
                patientIndex = o.str("patientIndex"),
                patientName = o.str("patientName"),
                recordedTime = o.str("recordedTime"),
                scoreText = score,
                resultGrade = o.str("resultGrade")
            )
        }
    }

    /**
     * Whole values drop the fraction, so 15.0 gives "15" while 15.5 stays "15.5".
     */
    private fun trimNumber(v: Double): String =
        if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    // ---------- 评分存储 ----------

    /**
     * 服务端是否已落库：查询填写当天的量表记录，看该(scaleId, patientIndex)是否有
     * 测评时间与 recordedTime 相差不超过 toleranceSeconds 秒的记录。
     */
    suspend fun hasSavedRecord(
        scaleId: String, patientIndex: String, recordedTime: String, toleranceSeconds: Long = 180
    ): Boolean {
        // At least the date part (10 characters) is required before any query runs.
        if (scaleId.isBlank() || recordedTime.length < 10) return false
        val target = parseTime(recordedTime) ?: return false
        // The first 10 characters serve as both the start and end date, so only that single day is
        // searched.
        val day = recordedTime.take(10)
        // 查询失败时按无记录处理
        val records = runCatching { getMineScales(day, day, pageSize = 200) }.getOrDefault(emptyList())
        return records.any { r ->
            if (r.scaleId != scaleId || r.patientIndex != patientIndex) return@any false
            val t = parseTime(r.recordedTime) ?: return@any false
            // Times are epoch milliseconds, so the default of 180 seconds allows a gap of 180000
            // ms in either direction.
            abs(t - target) <= toleranceSeconds * 1000
        }
    }

    private fun parseTime(s: String): Long? {
        val t = s.trim()
        // Only the first 19 characters are used, and an ISO 'T' separator is turned into a space.
        // Fractions or zone suffixes after the seconds are ignored, and both sides are parsed in
        // the same default time zone.
        if (t.length < 19) return null
        val norm = t.take(19).replace('T', ' ')
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                // Strict parsing rejects out-of-range fields such as month 13. Any parse failure
                // returns null instead of throwing.
                isLenient = false
            }.parse(norm)?.time
        }.getOrNull()
    }

    // ---------- 量表渲染 ----------

    suspend fun getInstrument(scaleId: String, locale: String): InstrumentDefinition {
        // The scoring pack is always requested. A non-object or null response throws
        // IllegalStateException with 量表资源不存在.
        val d = ApiClient.data(
            "$API/scale/instrument/$scaleId", "GET",
            null, null, mapOf("locale" to locale, "scoringPack" to "1")
        ) as? JsonObject ?: error("量表资源不存在")
        return InstrumentDefinition.fromJson(d)
    }

    suspend fun getScaleDataDetail(scaleDataId: String): JsonObject {
        // A missing or non-object response throws IllegalStateException with 记录不存在.
        return ApiClient.data("$API/scale/data/$scaleDataId", "GET") as? JsonObject
            ?: error("记录不存在")
    }

    /**
     * The raw response is returned unparsed, so the caller interprets the save result.
     */
    suspend fun saveScale(form: JsonObject): JsonElement? =
        ApiClient.data("$API/scale/data/save", "POST", json = form)

    // ---------- 工具 ----------

    private fun logParams(api: String, q: Map<String, String>?) {
        // 不记录接口参数日志
    }
    /**
     * Numbers and booleans come back as their text. JSON null, arrays and objects all give "".
     */
    private fun JsonObject.str(key: String): String {
        val e = get(key) ?: return ""
        return if (e.isJsonPrimitive) e.asString else ""
    }
    private fun JsonObject.bool(key: String): Boolean {
        val e = get(key) ?: return false
        // Any primitive that asBoolean cannot read as true gives false instead of throwing.
        return if (e.isJsonPrimitive) runCatching { e.asBoolean }.getOrDefault(false) else false
    }
    private fun JsonObject.int(key: String): Int {
        val e = get(key) ?: return 0
        // Values that asInt cannot convert, such as non-numeric strings, give 0.
        return if (e.isJsonPrimitive) runCatching { e.asInt }.getOrDefault(0) else 0
    }
}
