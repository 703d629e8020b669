package com.garrivel.aiyiliang.ui.answer

/** 图形题草稿恢复结果 */
internal class GraphRestore(val timeUsed: Int, val wrongCount: Int, val liftCount: Int, val promptCount: Int, val finishedEarly: Boolean, val timeUp: Boolean, val connectedCount: Int, val arrivalTimes: List<Long>)
