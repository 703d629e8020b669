/*
 * Converts a PatientWindow into a VisitContext, callable from Java as a static method of
 * VisitContextKt.
 */
@file:JvmName("VisitContextKt")

package com.garrivel.aiyiliang.data.scale

/**
 * The sex field becomes gender, and screeningNo is always empty.
 */
fun PatientWindow.toVisitContext(): VisitContext = VisitContext(
    patientIndex = patientsIndex,
    patientName = patientsName,
    age = age,
    gender = sex,
    birthDate = birthDate,
    screeningNo = "",
    moduleId = moduleId,
    windowId = windowId,
    windowTitle = windowTitle,
)
