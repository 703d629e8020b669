/*
 * Keeps the patient list screen's state in one StateFlow and fills it from ScaleApi. load fetches
 * the patient windows, or shows an empty noTeam list without calling the API when the session has
 * no team, and then reloads scales for rows that stay expanded. toggle flips one row and fetches
 * its scales the first time it opens. Every change copies state and matches rows by window key, so
 * each scale load touches only its own row. Errors sit in message until consumeMessage clears it.
 */
package com.garrivel.aiyiliang.ui.patients

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garrivel.aiyiliang.data.scale.ScaleApi
import com.garrivel.aiyiliang.data.session.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PatientsViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(PatientsUiState())
    val state: StateFlow<PatientsUiState> = _state.asStateFlow()

    fun load(refresh: Boolean = false) {
        // Skips the call while a load is already in flight.
        if (_state.value.loading) return
        if (!SessionStore.hasTeam) {
            _state.update { it.copy(loading = false, loaded = true, refreshing = false, noTeam = true, rows = emptyList(), message = null) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, refreshing = refresh) }
            try {
                val windows = ScaleApi.getMinePatients()
                // The rows are captured out of the update lambda so that scale loads start only
                // after the new rows are in state; if update reruns the lambda, the last run wins.
                var rows = emptyList<PatientRow>()
                _state.update { st ->
                    // Only the expanded flag survives a reload; scales are fetched again
                    val existing = st.rows.associateBy { it.window.key }
                    // A row with key K that was expanded before the reload stays expanded if K
                    // comes back, but its scales are emptied and marked not loaded.
                    rows = windows.map { w -> PatientRow(w, existing[w.key]?.expanded ?: false, emptyList(), false, false) }
                    st.copy(loading = false, loaded = true, refreshing = false, noTeam = false, rows = rows)
                }
                // 已展开的患者续载量表
                rows.filter { it.expanded }.forEach { loadScales(it) }
            } catch (e: Exception) {
                // The previous rows stay on screen; only the message changes.
                _state.update { it.copy(loading = false, loaded = true, refreshing = false, noTeam = false, message = e.message ?: "患者列表加载失败") }
            }
        }
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }
    fun setMessage(message: String) = _state.update { it.copy(message = message) }

    fun toggle(row: PatientRow) {
        val willExpand = !row.expanded
        _state.update { st ->
            st.copy(rows = st.rows.map { if (it.window.key == row.window.key) it.copy(expanded = willExpand) else it })
        }
        // Scales are fetched only when opening a row that has none loaded or loading; collapsing
        // keeps them.
        if (willExpand && !row.scalesLoaded && !row.scalesLoading) loadScales(row)
    }

    private fun loadScales(row: PatientRow) {
        _state.update { st ->
            st.copy(rows = st.rows.map { if (it.window.key == row.window.key) it.copy(scalesLoading = true) else it })
        }
        viewModelScope.launch {
            try {
                val scales = ScaleApi.getPatientScales(row.window.windowId, row.window.patientsIndex)
                _state.update { st ->
                    st.copy(rows = st.rows.map {
                        if (it.window.key == row.window.key) it.copy(scales = scales, scalesLoaded = true, scalesLoading = false) else it
                    })
                }
            } catch (e: Exception) {
                // scalesLoaded stays false, so the next expansion tries again.
                _state.update { st ->
                    st.copy(
                        message = e.message ?: "量表清单加载失败",
                        rows = st.rows.map {
                            if (it.window.key == row.window.key) it.copy(scalesLoading = false) else it
                        },
                    )
                }
            }
        }
    }
}
