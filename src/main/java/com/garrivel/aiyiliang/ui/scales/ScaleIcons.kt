/*
 * Maps a scale to an emoji by trying three sources in order. starKey first trims the scaleId and
 * strips one trailing role suffix. The result is looked up in the token table, then the department
 * is looked up in the department table, and a fixed default comes last. Both tables are read-only
 * maps built once with the object. resolve is the only method that reads them, while starKey can
 * also be called alone to get the normalised key.
 */
package com.garrivel.aiyiliang.ui.scales

/**
 * 量表自带图标解析。
 */
object ScaleIcons {
    /**
     * Returned whenever neither table matches, including when the scaleId and department are both
     * empty.
     */
    private val DEFAULT_ICON = "📝"

    /** scaleId（去 _MED/_NURSE/_SCALE 后）→ emoji。 */
    private val TOKEN_ICON: Map<String, String> =
        mapOf(
            "MMSE" to "🧠",
            "MOCA" to "🧩",
            "SDMT" to "✍️",
            "TRAILS" to "🧭",
            "AVLT" to "🗣️",
            "BNT" to "🗣️",
            "CDR" to "🧠",
            "GAD7" to "😟",
            "PHQ9" to "📋",
            "SDS" to "📉",
            "GDS" to "🧓",
            "HAMA" to "😰",
            "HAMD17" to "😔",
            "HAMD21" to "😔",
            "HAMD24" to "😔",
            "HAMD6" to "😔",
            "MADRS" to "😞",
            "YMRS" to "⚡",
            "BRMS" to "🌀",
            "YBOCS" to "🧹",
            "NPI" to "🗣️",
            "BPRS" to "🧠",
            "PANSS" to "🧠",
            "PSQI" to "🌙",
            "ESS" to "😴",
            "HIT6" to "🤕",
            "MIDAS" to "🤕",
            "CONSTITUTION" to "🌿",
            "MGADL" to "🦵",
            "GCS" to "🛌",
            "MEWS" to "🚨",
            "HEWS" to "🚨",
            "NEWS" to "🚨",
            "MNA" to "🍎",
            "NRS2002" to "🍽️",
            "JOA" to "🦴",
            "BERG" to "🤸",
            "ASIA" to "🦽",
            "FIM" to "🤲",
            "PASI" to "🧴",
            "PGA" to "🧴",
            "BSA" to "🧴",
            "ECOG" to "🩺",
            "KPS" to "🩺",
            "MRC" to "💪",
        )

    /** 科室 → emoji（scaleId 未命中时兜底）。 */
    private val DEPT_ICON: Map<String, String> =
        mapOf(
            "精神科" to "🧠",
            "内科" to "🫀",
            "骨科" to "🦴",
            "外科" to "🩹",
            "重症医学科" to "🚨",
            "儿科" to "🧒",
            "肿瘤科" to "🎗️",
            "麻醉科" to "💉",
            "急诊医学科" to "🚑",
            "全科医学科" to "🩺",
            "医学影像科" to "📷",
            "康复医学科" to "🤸",
            "皮肤科" to "🧴",
            "皮肤性病科" to "🧴",
            "耳鼻咽喉头颈科" to "👂",
            "呼吸内科" to "🫁",
            "妇产科" to "🤱",
            "疼痛科" to "⚡",
            "药剂科" to "💊",
            "中医科" to "🌿",
        )

    /** 规范化 scaleId → 图标 key：去掉 _MED/_NURSE/_SCALE 后缀。 */
    fun starKey(scaleId: String): String = scaleId.trim().replace(Regex("_(MED|NURSE|SCALE)$", RegexOption.IGNORE_CASE), "")

    /** 解析量表图标：scaleId token 命中 → 科室命中 → 默认。 */
    fun resolve(
        scaleId: String,
        department: String,
    ): String {
        // The regex is anchored at the end and ignores case, so only one suffix goes:
        // "GAD7_SCALE_MED" becomes "GAD7_SCALE", which is not a token key.
        val token = starKey(scaleId)
        // The map lookup keeps case, so "mmse_med" strips to "mmse", misses here and falls through
        // to the department step.
        TOKEN_ICON[token]?.let { return it }
        // The department is not trimmed, unlike the scaleId, so it must equal a key exactly.
        DEPT_ICON[department]?.let { return it }
        return DEFAULT_ICON
    }
}
