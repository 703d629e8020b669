/*
 * Names the two login modes; LoginUiState.tab starts at Account.
 */
package com.garrivel.aiyiliang.ui.login

enum class LoginTab { Account, Phone }
