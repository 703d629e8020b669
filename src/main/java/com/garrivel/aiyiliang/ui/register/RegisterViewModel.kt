/*
 * Holds a phone registration form as one immutable state that the UI observes, and sends a code
 * request and a registration request through UserApi. Setters clean input and copy it into new
 * state. sendCode and register validate first, post a message on failure and refuse to start while
 * their in-flight flag is set. A successful send starts a 60-second countdown that blocks further
 * sends until it reaches zero.
 */
package com.garrivel.aiyiliang.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garrivel.aiyiliang.data.api.UserApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 手机号注册流程：发验证码 → 输入验证码+姓名/单位/邮箱 → 提交完成。 */
class RegisterViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state.asStateFlow()

    private var countdownJob: Job? = null

    /**
     * Drops non-digits, then keeps at most 11, so "138-0013 8000" becomes "13800138000".
     */
    fun setPhone(v: String) = _state.update { it.copy(phone = v.filter(Char::isDigit).take(11)) }
    fun setCode(v: String) = _state.update { it.copy(code = v.filter(Char::isDigit).take(6)) }
    fun setRealName(v: String) = _state.update { it.copy(realName = v.take(30)) }
    fun setEmployer(v: String) = _state.update { it.copy(employer = v.take(60)) }
    fun setEmail(v: String) = _state.update { it.copy(email = v.take(80)) }
    /**
     * Clears the message once shown, so the same text is not shown again.
     */
    fun consumeMessage() = _state.update { it.copy(message = null) }

    fun sendCode() {
        val s = _state.value
        // Accepts only a 1 followed by ten more digits.
        if (!PHONE_REGEX.matches(s.phone)) {
            _state.update { it.copy(message = "请输入正确的手机号") }
            return
        }
        // Runs after the phone check, so a bad number still gets a message during the countdown.
        if (s.sendingCode || s.countdown > 0) return
        viewModelScope.launch {
            _state.update { it.copy(sendingCode = true) }
            try {
                // Uses the snapshot taken before launch, so the number sent is the one that was
                // validated.
                UserApi.sendRegisterCode(s.phone)
                _state.update { it.copy(message = "验证码已发送") }
                startCountdown()
            } catch (e: Exception) {
                _state.update { it.copy(message = e.message ?: "验证码发送失败") }
            } finally {
                _state.update { it.copy(sendingCode = false) }
            }
        }
    }

    fun register() {
        val s = _state.value
        if (!PHONE_REGEX.matches(s.phone)) {
            _state.update { it.copy(message = "请输入正确的手机号") }
            return
        }
        if (s.code.isBlank()) {
            _state.update { it.copy(message = "请输入短信验证码") }
            return
        }
        if (s.realName.isBlank()) {
            _state.update { it.copy(message = "请输入真实姓名") }
            return
        }
        // Email is optional; it is checked only when not blank, and trimmed first.
        if (s.email.isNotBlank() && !EMAIL_REGEX.matches(s.email.trim())) {
            _state.update { it.copy(message = "请输入正确的邮箱") }
            return
        }
        if (s.submitting) return
        viewModelScope.launch {
            _state.update { it.copy(submitting = true) }
            try {
                UserApi.registerPhone(s.phone, s.code, s.realName.trim(), s.employer.trim(), s.email.trim())
                // Clears submitting here and in the catch, since there is no finally.
                _state.update { it.copy(registered = true, submitting = false) }
            } catch (e: Exception) {
                _state.update { it.copy(message = e.message ?: "注册失败，请重试", submitting = false) }
            }
        }
    }

    private fun startCountdown() {
        // Cancels any running countdown so two loops never write countdown at once.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Shows 60 down to 1 for one second each; the final 0 enables sending again.
            for (t in 60 downTo 1) {
                _state.update { it.copy(countdown = t) }
                delay(1000)
            }
            _state.update { it.copy(countdown = 0) }
        }
    }

    companion object {
        private val PHONE_REGEX = Regex("^1\\d{10}$")
        private val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    }
}
