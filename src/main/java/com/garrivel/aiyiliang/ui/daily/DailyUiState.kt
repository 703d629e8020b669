/*
 * Holds the daily screen's state as one value with read-only fields.
 */
package com.garrivel.aiyiliang.ui.daily

import java.time.LocalDate

/**
 * By default the range covers seven days, counting both ends: from six days before today through
 * today.
 */
data class DailyUiState(
    val startDate: LocalDate = LocalDate.now().minusDays(6),
    val endDate: LocalDate = LocalDate.now(),
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val noTeam: Boolean = false,
    val groups: List<DailyGroup> = emptyList(),
    val message: String? = null,
)
