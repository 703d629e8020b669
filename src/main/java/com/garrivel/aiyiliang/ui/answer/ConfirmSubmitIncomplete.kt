/*
 * Returns to answering at the given index, or keeps the current one if the index is negative,
 * shows an unfinished-questions error, then refreshes extras.
 */
package com.garrivel.aiyiliang.ui.answer

import kotlinx.coroutines.flow.update

internal fun confirmSubmitIncomplete(viewModel: AnswerViewModel, index: Int) { viewModel._state.update { it.copy(phase = "answering", index = if (index >= 0) index else it.index, error = "还有题目未完成") }; viewModel.refreshCurrentExtras() }
