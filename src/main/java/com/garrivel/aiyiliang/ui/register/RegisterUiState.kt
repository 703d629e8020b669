/*
 * Holds one immutable snapshot of a registration form: entered fields, code-sending and countdown
 * progress, submission status, an optional message, and completion.
 */
package com.garrivel.aiyiliang.ui.register

/**
 * Every default is empty, false, zero or null, so the no-argument constructor describes a blank
 * form.
 */
data class RegisterUiState(
    val phone: String = "",
    val code: String = "",
    val realName: String = "",
    val employer: String = "",
    val email: String = "",
    val sendingCode: Boolean = false,
    val countdown: Int = 0,
    val submitting: Boolean = false,
    val message: String? = null,
    val registered: Boolean = false,
)
