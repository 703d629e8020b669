/*
 * Scale records grouped under one date string, compared by value.
 */
package com.garrivel.aiyiliang.ui.daily

import com.garrivel.aiyiliang.data.scale.ScaleRecord

data class DailyGroup(val date: String, val records: List<ScaleRecord>)
