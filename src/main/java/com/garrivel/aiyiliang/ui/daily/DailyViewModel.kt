/*
 * Loads the signed-in user's scale records for a date range and exposes them, grouped by day, as
 * one observable UI state. The date setters only store the range, and load reads it from a
 * snapshot. Load then fetches the records together with two lookup maps that fill in blank patient
 * and scale names. A loading flag blocks overlapping loads, and any error becomes a message that
 * stays until consumeMessage sets it to null.
 */
package com.garrivel.aiyiliang.ui.daily

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garrivel.aiyiliang.data.scale.ScaleApi
import com.garrivel.aiyiliang.data.scale.ScaleAssets
import com.garrivel.aiyiliang.data.scale.ScaleRecord
import com.garrivel.aiyiliang.data.session.SessionStore
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DailyViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(DailyUiState())
    val state: StateFlow<DailyUiState> = _state.asStateFlow()

    init {
        // Construction starts a first load with whatever range DailyUiState begins with, so no
        // caller has to request it.
        load()
    }

    /**
     * Only stores the date; nothing reloads until load is called again, and no check keeps the
     * start before the end.
     */
    fun setStartDate(date: LocalDate) {
        _state.update { it.copy(startDate = date) }
    }

    fun setEndDate(date: LocalDate) {
        _state.update { it.copy(endDate = date) }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun load(refresh: Boolean = false) {
        // A call made while loading is true returns at once, so a refresh requested during a load
        // is dropped, not queued.
        if (_state.value.loading) return
        // 未绑定团队时不发请求，直接展示空列表。
        if (!SessionStore.hasTeam) {
            _state.update { it.copy(loaded = true, loading = false, refreshing = false, noTeam = true, groups = emptyList(), message = null) }
            return
        }
        // 请求参数取发起加载时的状态快照。
        val s = _state.value
        viewModelScope.launch {
            // refreshing records whether this call passed refresh=true; both flags are cleared on
            // success and on failure.
            _state.update { it.copy(loading = true, refreshing = refresh) }
            try {
                val ctx = getApplication<Application>()
                // 记录、就诊人姓名、量表标题三者并发加载；姓名加载失败时用空映射，量表标题在 IO 线程读取。
                val (records, namesMap, localTitles) = coroutineScope {
                    // If the records request throws, coroutineScope cancels the other two requests
                    // and the exception reaches the catch below; only the names request is wrapped
                    // in runCatching.
                    val recordsDef = async { ScaleApi.getMineScales(s.startDate.toString(), s.endDate.toString()) }
                    val namesDef = async {
                        // associate overwrites on duplicate patientsIndex keys, so the last name
                        // returned wins.
                        runCatching { ScaleApi.getMinePatients().associate { it.patientsIndex to it.patientsName } }
                            .getOrDefault(emptyMap())
                    }
                    val titlesDef = async { withContext(Dispatchers.IO) { ScaleAssets.meta(ctx).associate { it.scaleId to it.title } } }
                    Triple(recordsDef.await(), namesDef.await(), titlesDef.await())
                }
                _state.update {
                    it.copy(
                        loading = false,
                        loaded = true,
                        refreshing = false,
                        noTeam = false,
                        groups = groupByDate(records, namesMap, localTitles),
                        message = null,
                    )
                }
            } catch (e: Exception) {
                // groups is not touched here, so lists from an earlier successful load stay
                // visible beside the error message.
                _state.update {
                    it.copy(
                        loading = false,
                        loaded = true,
                        refreshing = false,
                        noTeam = false,
                        message = e.message ?: "加载失败",
                    )
                }
            }
        }
    }

    private fun groupByDate(
        records: List<ScaleRecord>,
        namesMap: Map<String, String>,
        localTitles: Map<String, String>,
    ): List<DailyGroup> {
        // 取 recordedTime 前 10 位作为日期分组；空白日期落到 "未知日期" 分组。
        val byDate = LinkedHashMap<String, MutableList<ScaleRecord>>()
        records.forEach { record ->
            val date = record.recordedTime.take(10).ifBlank { "未知日期" }
            byDate.getOrPut(date) { mutableListOf() }.add(record)
        }
        // Keys are compared as plain strings in descending order, so yyyy-MM-dd dates come newest
        // first, while records inside a group keep their input order.
        return byDate.entries
            .sortedByDescending { it.key }
            .map { (date, list) ->
                DailyGroup(
                    date = date,
                    records = list.map { record ->
                        // 就诊人：记录自带姓名优先，空白时按 patientIndex 查姓名映射。
                        val patientName = record.patientName.ifBlank {
                            /**
                             * A patientIndex missing from the map, or an empty map after a failed
                             * names request, leaves the name empty.
                             */
                            namesMap[record.patientIndex] ?: ""
                        }
                        // 量表名：记录自带名称优先，空白时用本地量表标题，缺省为 "量表"。
                        record.copy(
                            scaleName = record.scaleName.ifBlank { localTitles[record.scaleId] ?: "量表" },
                            patientName = patientName,
                        )
                    },
                )
            }
    }
}
