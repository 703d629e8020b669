/*
 * Immutable index, symbol, r and c; data-class equality compares all four.
 */
package com.garrivel.aiyiliang.ui.answer

data class TimedItem(val index: Int, val r: Int, val c: Int, val symbol: String)
