/*
 * Sealed, so a when over a pending login can cover both credential kinds with no else branch.
 */
package com.garrivel.aiyiliang.ui.login

/**
 * 待执行登录的凭据。
 * - [Account]：账号登录（账号 + 密码）
 * - [Phone]：手机号登录（手机号 + 验证码）
 */
sealed class PendingLogin {
    data class Account(val userCode: String, val password: String) : PendingLogin()
    data class Phone(val phone: String, val code: String) : PendingLogin()
}
