/*
 * Sets the state flag that shows the submit-confirmation prompt.
 */
package com.garrivel.aiyiliang.ui.answer

import kotlinx.coroutines.flow.update

internal fun confirmSubmitFlagOn(viewModel: AnswerViewModel) { viewModel._state.update { it.copy(showSubmitConfirm = true) } }
