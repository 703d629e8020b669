/*
 * Immutable UI state for one patient list entry, pairing its window with expansion and visit-scale
 * loading flags.
 */
package com.garrivel.aiyiliang.ui.patients

import com.garrivel.aiyiliang.data.scale.PatientWindow
import com.garrivel.aiyiliang.data.scale.VisitScale

/**
 * Defaults describe a collapsed row whose scales have not been loaded.
 */
data class PatientRow(
    val window: PatientWindow,
    val expanded: Boolean = false,
    val scales: List<VisitScale> = emptyList(),
    val scalesLoaded: Boolean = false,
    val scalesLoading: Boolean = false
)
