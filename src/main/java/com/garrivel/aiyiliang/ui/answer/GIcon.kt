package com.garrivel.aiyiliang.ui.answer

import androidx.compose.ui.geometry.Offset

/**
 * 单个图标的折线几何。
 * segs：折线片段；sw：线宽；head/headR：头部位置与半径。
 */
internal data class GIcon(val segs: List<List<Offset>>, val sw: Float, val head: Offset, val headR: Float)
