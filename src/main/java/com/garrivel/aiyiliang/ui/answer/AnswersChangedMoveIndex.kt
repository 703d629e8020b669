/*
 * Applies an answer change: it keeps the current question if it is still visible, or else moves to
 * a nearby visible one, and it stores the new answers and count.
 */
package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonElement
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal class AnswersChangedMoveIndex(
    private val model: AnswerViewModel,
    private val moved: Ref.BooleanRef,
    private val visible: List<Int>,
    private val newAnswers: Map<String, JsonElement>,
    private val answered: Int,
) {
    /**
     * For example, visible [0,2,5] with index 3 gives 5, visible [0,2] gives 2, and an empty
     * visible list keeps 3.
     */
    suspend fun run() = model._state.update {
        // 当前题若因可见性变化不再 visible → 顺延到下一个 visible（没有则回退到前一个）
        val index = if (visible.contains(it.index)) it.index else visible.firstOrNull { v -> v > it.index } ?: visible.lastOrNull { v -> v < it.index } ?: it.index
        // 只记录"索引真的变了"；变了则事后 refreshCurrentExtras
        moved.element = index != it.index
        // An empty visible list keeps the old visibleIndexes instead of clearing them.
        it.copy(
            index = index,
            visibleIndexes = visible.ifEmpty { it.visibleIndexes },
            answers = newAnswers,
            answered = answered,
        )
    }.also {
        if (moved.element) {
            model.refreshCurrentExtras()
        }
    }
}
