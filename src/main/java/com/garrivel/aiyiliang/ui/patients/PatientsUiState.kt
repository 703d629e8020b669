/*
 * Immutable patients-screen state, whose defaults mean idle, nothing loaded, no rows and no
 * message.
 */
package com.garrivel.aiyiliang.ui.patients

data class PatientsUiState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val noTeam: Boolean = false,
    val rows: List<PatientRow> = emptyList(),
    val message: String? = null,
)
