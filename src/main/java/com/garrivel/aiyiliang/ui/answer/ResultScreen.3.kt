package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.garrivel.aiyiliang.data.scale.DisplayText

private fun buildFreshModel(local: ResultPayload): ResultModel {
    val archive = local.archive
    // Locally scored dimensions win. The archived result.dimensions array is used only when none
    // were scored.
    val scored = if (local.scored.size() > 0) {
        local.scored
    } else {
        archive.getAsJsonObject("result")?.getAsJsonArray("dimensions") ?: JsonArray()
    }
    val dims = engineDims(scored)
    // Order matters. A preview without a visit hides any save outcome, and an error outranks a
    // warning or success.
    val banner = when {
        !local.hasVisit -> "本次为量表预览作答，未关联患者随访记录"
        local.saveError != null -> "已生成结果，但上报失败：${local.saveError}"
        local.saveWarning != null -> "结果已保存，服务端返回异常（请勿重复提交）"
        local.saveOk -> "结果已同步到随访记录"
        else -> null
    }
    return ResultModel(
        scaleName = local.scaleName.ifBlank { archive.str("title") },
        patientName = local.patientName,
        dims = dims,
        advices = local.advices,
        savedAt = "",
        reporter = "",
        recordConclusion = "",
        bannerMsg = banner,
        answers = archive,
        fromHistory = false,
    )
}

private fun buildHistoryModel(data: JsonObject): ResultModel {
    val scale = data.getAsJsonObject("scaleData") ?: data
    val answers = data.getAsJsonObject("answers")
        ?: runCatching { JsonParser.parseString(data.str("answerJson")).asJsonObject }.getOrNull()
    val results = data.getAsJsonArray("results") ?: JsonArray()
    val dims = results.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }.map { r ->
        val value = r.doubleOrNull("valueNumeric")
        val grade = r.str("resultGrade")
        val min = r.doubleOrNull("minValue") ?: 0.0
        val max = r.doubleOrNull("maxValue") ?: 0.0
        DimVm(
            name = r.str("indicatorName").ifBlank { "结果" },
            scoreText = value?.trimNum() ?: "-",
            level = grade,
            conclusion = r.str("conclusion"),
            color = r.str("color"),
            percent = pct(value ?: min, min, max),
            rangeLabel = rangeLabel(grade.ifBlank { "参考区间" }, min, max),
            remark = "",
            isAtomic = min != max,
            rangeIndex = if (grade.isBlank()) -1 else 0,
        )
    }.toMutableList()
    val totalScore = scale.doubleOrNull("totalScore") ?: data.doubleOrNull("totalScore")
    // A synthetic 总分 row appears only when the record has no result rows.
    if (dims.isEmpty() && totalScore != null) {
        dims.add(DimVm("总分", totalScore.trimNum(), scale.str("resultGrade"), scale.str("conclusion"), "", 0f, "", "", false, -1))
    }
    return ResultModel(
        scaleName = scale.str("scaleName").ifBlank { data.str("scaleName").ifBlank { answers?.str("title").orEmpty() } }.ifBlank { "评估结果" },
        patientName = scale.str("patientsName").ifBlank { data.str("patientsName") },
        dims = dims,
        advices = JsonArray(),
        savedAt = scale.str("recordedTime").ifBlank { data.str("recordedTime") },
        reporter = scale.str("reporter").ifBlank { data.str("reporter") },
        recordConclusion = scale.str("conclusion").ifBlank { data.str("conclusion") },
        bannerMsg = null,
        answers = answers,
        fromHistory = true,
    )
}

private fun engineDims(raw: JsonArray): List<DimVm> = raw.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }.map { dim ->
    val ranges = dim.array("ranges")
    val score = dim.doubleOrNull("score")
    // A missing or non-primitive levelIndex becomes -1. getOrNull then yields null, and color
    // falls back to the first non-blank range color.
    val levelIndex = dim.get("levelIndex")?.let { if (it.isJsonPrimitive) it.asInt else -1 } ?: -1
    val rangeObjects = ranges.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
    val min = rangeObjects.mapNotNull { it.doubleOrNull("min") }.minOrNull() ?: 0.0
    // Without any max, the span collapses to min, so pct reports 0.
    val max = rangeObjects.mapNotNull { it.doubleOrNull("max") }.maxOrNull() ?: min
    val current = rangeObjects.getOrNull(levelIndex)
    DimVm(
        name = dim.str("name").ifBlank { "结果" },
        scoreText = score?.trimNum() ?: "-",
        level = dim.str("level"),
        conclusion = dim.str("conclusion"),
        color = current?.str("color") ?: rangeObjects.map { it.str("color") }.firstOrNull { it.isNotBlank() }.orEmpty(),
        percent = pct(score ?: min, min, max),
        rangeLabel = rangeObjects.firstOrNull()?.let { rangeLabel(it.str("label"), it.doubleOrNull("min") ?: 0.0, it.doubleOrNull("max") ?: 0.0) } ?: "",
        remark = if (rangeObjects.size > 1) rangeLabel(rangeObjects.last().str("label"), rangeObjects.last().doubleOrNull("min") ?: 0.0, rangeObjects.last().doubleOrNull("max") ?: 0.0) else "",
        isAtomic = rangeObjects.isNotEmpty(),
        rangeIndex = if (levelIndex in rangeObjects.indices) levelIndex else -1,
    )
}

/**
 * An exact 总分 match comes first, then any name containing it, then the first dimension. An empty
 * list gives null.
 */
private fun pickTotal(dims: List<DimVm>): DimVm? =
    dims.firstOrNull { it.name == "总分" } ?: dims.firstOrNull { it.name.contains("总分") } ?: dims.firstOrNull()

/**
 * A zero or inverted span returns 0 rather than dividing by zero. Otherwise the result is clamped
 * to 0–100: for min 10 and max 30, a value of 15 gives 25, and 40 gives 100.
 */
private fun pct(value: Double, min: Double, max: Double): Float {
    val width = max - min
    if (width <= 0) return 0f
    return (((value - min) / width) * 100).coerceIn(0.0, 100.0).toFloat()
}

private fun rangeLabel(label: String, min: Double, max: Double): String = buildString {
    val clean = DisplayText.strip(label)
    // With a blank label, only the bracketed range remains.
    if (clean.isNotBlank()) append(clean).append(' ')
    append('(').append(min.trimNum()).append('-').append(max.trimNum()).append(')')
}
