package com.garrivel.aiyiliang.data.scale

/**
 * 访视包内量表状态汇总。
 */
data class VisitScale(
    /** 量表 ID */
    val scaleId: String,
    /** 量表编码 */
    val scaleCode: String,
    /** 量表名称 */
    val scaleName: String,
    /** 是否已填写 */
    val filled: Boolean,
    /** 量表数据 ID */
    val scaleDataId: String,
    /** 总分 */
    val totalScore: String,
    /** 结果等级 */
    val resultGrade: String,
    /** 是否必填 */
    val required: Boolean = false,
    /** 填写时间 */
    val recordedTime: String = ""
)
