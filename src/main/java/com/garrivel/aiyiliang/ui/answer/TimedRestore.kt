/*
 * Groups fills, time used and two end flags; equality is by identity only.
 */
package com.garrivel.aiyiliang.ui.answer

class TimedRestore(
    val fills: List<TimedFill>,
    val timeUsed: Int,
    val finishedEarly: Boolean,
    val timeUp: Boolean,
)
