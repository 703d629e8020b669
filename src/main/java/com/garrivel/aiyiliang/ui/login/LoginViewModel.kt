/*
 * Drives the login screen: every input and flag lives in one LoginUiState exposed as a StateFlow,
 * and the setters normalize input before storing it. Account and SMS login first check the
 * agreement box and the required fields. They then look up the user's centers in a coroutine. With
 * zero or one center, finishLogin calls the login API and saves the session; with several, the
 * credentials wait in pending until selectCenter resumes them or dismissCenters drops them.
 * sendCode starts a 60-second countdown that blocks resending, and errors reach the UI as one-shot
 * messages that consumeMessage clears.
 */
package com.garrivel.aiyiliang.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garrivel.aiyiliang.data.api.ApiException
import com.garrivel.aiyiliang.data.api.LoginCenter
import com.garrivel.aiyiliang.data.api.UserApi
import com.garrivel.aiyiliang.data.session.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 认证页状态与登录流程。 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * All writes go through update, which applies each change atomically, so coroutines updating
     * different fields at once don't lose each other's changes.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * Holds the credentials while the center picker is open. It is cleared on dismiss or
     * selection, so a later tap cannot reuse them.
     */
    private var pending: PendingLogin? = null
    /**
     * Kept so that a new countdown cancels the running one rather than having two loops writing
     * countdown.
     */
    private var countdownJob: Job? = null

    fun setTab(tab: LoginTab) = _state.update { it.copy(tab = tab) }
    fun setUserCode(v: String) = _state.update { it.copy(userCode = v) }
    fun setPassword(v: String) = _state.update { it.copy(password = v) }
    /**
     * Keeps only digits, at most 11; for example "138-0013-8000 9" becomes "13800138000".
     */
    fun setPhone(v: String) = _state.update { it.copy(phone = v.filter(Char::isDigit).take(11)) }
    fun setCode(v: String) = _state.update { it.copy(code = v.filter(Char::isDigit).take(6)) }
    fun togglePassword() = _state.update { it.copy(showPassword = !it.showPassword) }
    fun toggleAgreement() = _state.update { it.copy(agreementChecked = !it.agreementChecked) }
    fun consumeMessage() = _state.update { it.copy(message = null) }
    fun dismissCenters() {
        pending = null
        _state.update { it.copy(centersVisible = false) }
    }

    /** 发送短信验证码。 */
    fun sendCode() {
        val s = _state.value
        if (!PHONE_REGEX.matches(s.phone)) {
            _state.update { it.copy(message = "请输入正确的手机号") }
            return
        }
        // The phone check runs first, so a bad number is reported even when the agreement box is
        // unchecked; a running countdown (countdown > 0) silently blocks resending.
        if (!requireAgreement() || s.sendingCode || s.countdown > 0) return
        viewModelScope.launch {
            _state.update { it.copy(sendingCode = true) }
            try {
                UserApi.sendLoginCode(s.phone)
                _state.update { it.copy(message = "验证码已发送") }
                // The countdown only starts after the API call succeeds, so a failed send can be
                // retried at once.
                startCountdown()
            } catch (e: Exception) {
                _state.update { it.copy(message = e.message ?: "验证码发送失败") }
            } finally {
                // Runs on both success and failure, so the send button is always re-enabled.
                _state.update { it.copy(sendingCode = false) }
            }
        }
    }

    /** 账号密码登录。 */
    fun loginByAccount() {
        if (!requireAgreement()) return
        val s = _state.value
        // update returns Unit, so this returns early after setting the message.
        if (s.userCode.isBlank()) return _state.update { it.copy(message = "请输入账号") }
        if (s.password.isBlank()) return _state.update { it.copy(message = "请输入密码") }
        if (s.submitting) return
        val action = PendingLogin.Account(s.userCode.trim(), s.password)
        viewModelScope.launch {
            _state.update { it.copy(submitting = true) }
            try {
                // Any lookup failure, network errors included, becomes an empty list. Login then
                // goes ahead with an empty deptId, and the login call reports any real error.
                val centers = runCatching {
                    UserApi.getLoginCenters(action.userCode, action.password)
                }.getOrDefault(emptyList())
                centersThenLogin(action, centers)
            } catch (e: Exception) {
                fail(e, "登录失败")
            }
        }
    }

    /** 短信登录。 */
    fun loginByPhone() {
        if (!requireAgreement()) return
        val s = _state.value
        if (!PHONE_REGEX.matches(s.phone)) return _state.update { it.copy(message = "请输入正确的手机号") }
        if (s.code.isBlank()) return _state.update { it.copy(message = "请输入验证码") }
        if (s.submitting) return
        val action = PendingLogin.Phone(s.phone, s.code)
        viewModelScope.launch {
            _state.update { it.copy(submitting = true) }
            try {
                val centers = runCatching {
                    UserApi.getPhoneCenters(action.phone, action.code)
                }.getOrDefault(emptyList())
                centersThenLogin(action, centers)
            } catch (e: Exception) {
                fail(e, "登录失败")
            }
        }
    }

    /** 从多中心弹窗选中中心后继续登录。 */
    fun selectCenter(center: LoginCenter) {
        // A tap with no pending action, for example after the picker was dismissed, does nothing.
        val action = pending ?: return
        pending = null
        // Set before launching, so the picker closes and progress shows right away.
        _state.update { it.copy(submitting = true, centersVisible = false) }
        viewModelScope.launch {
            try {
                finishLogin(action, center.deptId)
            } catch (e: Exception) {
                fail(e, "登录失败")
            }
        }
    }

    /** 获取中心结果分流：零/一个直接登录，多个弹窗选择。 */
    @Throws(ApiException::class)
    private suspend fun centersThenLogin(action: PendingLogin, centers: List<LoginCenter>) {
        // Example: two centers open the picker; one center passes its deptId; zero centers pass
        // "".
        if (centers.size > 1) {
            pending = action
            _state.update { it.copy(submitting = false, centers = centers, centersVisible = true) }
        } else {
            finishLogin(action, centers.firstOrNull()?.deptId ?: "")
        }
    }

    /** 调用登录接口并持久化会话。 */
    @Throws(ApiException::class)
    private suspend fun finishLogin(action: PendingLogin, deptId: String) {
        _state.update { it.copy(submitting = true) }
        val user = when (action) {
            is PendingLogin.Account ->
                UserApi.loginByAccount(action.userCode, action.password, deptId)
            is PendingLogin.Phone ->
                UserApi.loginByPhone(action.phone, action.code, deptId)
        }
        // The session is stored before loggedIn turns true, so anything reacting to loggedIn finds
        // it already saved.
        SessionStore.save(user)
        _state.update { it.copy(submitting = false, loggedIn = true) }
    }

    private fun fail(e: Exception, fallback: String) {
        // The exception's own message wins; the fallback is used only when it is null.
        _state.update { it.copy(submitting = false, message = e.message ?: fallback) }
    }

    private fun requireAgreement(): Boolean {
        if (_state.value.agreementChecked) return true
        _state.update { it.copy(message = "请先阅读并勾选同意用户协议和隐私政策") }
        return false
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Emits 60 down to 1, one second apart; the final 0 re-enables sendCode.
            for (i in 60 downTo 1) {
                _state.update { it.copy(countdown = i) }
                delay(1000)
            }
            _state.update { it.copy(countdown = 0) }
        }
    }

    companion object {
        /**
         * Matches 11-digit numbers that start with 1.
         */
        private val PHONE_REGEX = Regex("^1\\d{10}$")
    }
}
