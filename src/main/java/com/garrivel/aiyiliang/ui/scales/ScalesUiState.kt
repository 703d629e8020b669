/*
 * Holds the immutable state of the scale list screen and recomputes its visible list and
 * department counts on every read, without caching. The filtered list narrows by department, then
 * by the trimmed query, and sorts starred scales first, then by title.
 */
package com.garrivel.aiyiliang.ui.scales

import com.garrivel.aiyiliang.data.scale.ScaleMeta

/** 工作台量表列表状态；筛选/星标本地计算。 */
data class ScalesUiState(
    val loading: Boolean = true,
    val fromApi: Boolean = false,
    val all: List<ScaleMeta> = emptyList(),
    val builtIn: Set<String> = emptySet(),
    val query: String = "",
    val department: String = "",
    val error: String? = null,
    val message: String? = null,
    val stars: Set<String> = emptySet(),
) {
    /**
     * Membership is checked with the key from ScaleIcons.starKey, not the raw scaleId, so stars
     * must hold keys in that form.
     */
    fun isStarred(scale: ScaleMeta): Boolean = ScaleIcons.starKey(scale.scaleId) in stars

    /** 按科室、关键字筛选后，星标置顶，再按标题排序。 */
    val filtered: List<ScaleMeta>
        get() {
            // 先按科室筛选，再按关键字搜索，最后按星标置顶、标题排序。
            val byDept = if (department.isBlank()) all else all.filter { it.department == department }
            // Trimming means a query of only spaces leaves the department result unfiltered.
            val q = query.trim()
            val base = if (q.isNotBlank()) byDept.filter {
                it.title.contains(q, true) || it.englishName.contains(q, true) ||
                it.department.contains(q, true) || it.scaleId.contains(q, true)
            } else byDept
            // Descending order on a Boolean puts true first, so a starred "Z" sorts above an
            // unstarred "A".
            return base.sortedWith(compareByDescending<ScaleMeta> { isStarred(it) }.thenBy { it.title })
        }

    /** 所有出现了的科室 → distinct；同时给出各科室的量表数量。 */
    val departments: List<Pair<String, Int>>
        get() {
            val pairs = all.map { it.department }.filter { it.isNotBlank() }.distinct()
            // Departments A, B, A and a blank one give [(A, 2), (B, 1)], in first-seen order.
            val counts = all.filter { it.department.isNotBlank() }.groupingBy { it.department }.eachCount()
            return pairs.map { dept -> dept to (counts[dept] ?: 0) }
        }
}
