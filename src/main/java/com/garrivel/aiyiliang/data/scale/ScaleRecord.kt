package com.garrivel.aiyiliang.data.scale

/** Completed scale record. */
data class ScaleRecord(
    val uuid: String,
    val scaleId: String,
    val scaleName: String,
    val patientIndex: String,
    val patientName: String,
    val recordedTime: String,
    val scoreText: String,
    val resultGrade: String,
)
