package com.garrivel.aiyiliang.data.scale

/** 一位患者与一个随访窗口的对应记录。 */
data class PatientWindow(
    val patientsIndex: String,
    val patientsID: String,
    val patientsName: String,
    val age: String,
    val sex: String,
    val birthDate: String,
    val moduleId: String,
    val moduleTitle: String,
    val windowId: String,
    val windowTitle: String,
    val followDate: String,
    val followStatus: String,
) {
    /** 由 patientsIndex 与 windowId 组成的键。 */
    val key: String get() = "$patientsIndex|$windowId"
}
