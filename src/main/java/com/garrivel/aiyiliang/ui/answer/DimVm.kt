package com.garrivel.aiyiliang.ui.answer

/** A result dimension as displayed. */
internal data class DimVm(
  val name: String, val rawName: String,
  val scoreText: String,
  val level: String,
  val conclusion: String, val colorHex: String,
  val fillPct: Float, val firstRangeLabel: String, val lastRangeLabel: String,
  val hasRange: Boolean, val bubbleIndex: Int, val isTotal: Boolean = false,
)
