/*
 * Holds the whole login screen state as one immutable value, and every field has a default, so
 * LoginUiState() gives the starting state.
 */
package com.garrivel.aiyiliang.ui.login

import com.garrivel.aiyiliang.data.api.LoginCenter

/**
 * message is nullable and starts as null; centers starts empty and centersVisible false.
 */
data class LoginUiState(
    val tab: LoginTab = LoginTab.Account,
    val userCode: String = "",
    val password: String = "",
    val phone: String = "",
    val code: String = "",
    val showPassword: Boolean = false,
    val sendingCode: Boolean = false,
    val countdown: Int = 0,
    val submitting: Boolean = false,
    val centers: List<LoginCenter> = emptyList(),
    val centersVisible: Boolean = false,
    val message: String? = null,
    val loggedIn: Boolean = false,
    val agreementChecked: Boolean = false,
)
