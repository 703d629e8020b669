package com.garrivel.aiyiliang.data.scale

/** 患者就诊身份最小集合。 */
data class VisitContext(
    val patientIndex: String,
    val patientName: String,
    val age: String,
    val gender: String,
    val birthDate: String,
    val screeningNo: String,
    val moduleId: String,
    val windowId: String,
    val windowTitle: String,
)
