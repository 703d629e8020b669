package com.garrivel.aiyiliang.ui.answer

/** 手绘题草稿恢复结果 */
internal class DrawRestore(
    val done: Boolean,
    val image: String,
    val strokeCount: Int,
)
