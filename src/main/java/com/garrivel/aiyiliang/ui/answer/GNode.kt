package com.garrivel.aiyiliang.ui.answer

/** 画布上的一个节点（已布局好的 x/y 与半径 r） */
internal data class GNode(val index: Int, val x: Float, val y: Float, val r: Float, val number: Int, val shape: String)
