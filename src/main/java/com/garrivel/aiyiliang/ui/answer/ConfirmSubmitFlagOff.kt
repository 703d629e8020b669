/*
 * Closes the submit-confirmation prompt and marks the answers as submitted.
 */
package com.garrivel.aiyiliang.ui.answer

import kotlinx.coroutines.flow.update

internal fun confirmSubmitFlagOff(viewModel: AnswerViewModel) { viewModel._state.update { it.copy(showSubmitConfirm = false, submitted = true) } }
