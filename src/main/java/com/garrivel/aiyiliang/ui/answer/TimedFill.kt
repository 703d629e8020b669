/*
 * Immutable value of a digit plus r, c and t; equality compares all four.
 */
package com.garrivel.aiyiliang.ui.answer

data class TimedFill(val r: Int, val c: Int, val digit: Int, val t: Long)
