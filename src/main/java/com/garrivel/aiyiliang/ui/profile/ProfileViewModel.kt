/*
 * Keeps the profile screen's state in one StateFlow, filled at once from SessionStore and then
 * updated with the user's departments from UserApi. Changing department goes through openSheet and
 * then selectDept, which tells the server, merges the returned user into the session, clears
 * CurrentVisit and reloads the fields. The switching and deleting flags block a second call while
 * a request is running. A one-time message stays in state until consumeMessage clears it.
 */
package com.garrivel.aiyiliang.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garrivel.aiyiliang.data.api.MyDept
import com.garrivel.aiyiliang.data.api.UserApi
import com.garrivel.aiyiliang.data.scale.CurrentVisit
import com.garrivel.aiyiliang.data.session.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel : ViewModel() {

    /**
     * Filled from the session straight away, so name and department show before any network reply.
     */
    private val _state = MutableStateFlow(loadFromSession())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    init { refreshDepts() }

    fun consumeMessage() { _state.update { it.copy(message = null) } }

    fun refreshDepts() {
        viewModelScope.launch {
            // A failed request becomes an empty list, which also sets canSwitch to false.
            val list = runCatching { UserApi.getMyDepts() }.getOrDefault(emptyList())
            _state.update { it.copy(myDepts = list, canSwitch = list.size > 1) }
        }
    }

    fun openSheet() {
        val s = _state.value
        if (!s.canSwitch || s.switching) return
        _state.update { it.copy(sheetVisible = true) }
        viewModelScope.launch {
            // If the request fails, the current list and sheet stay as they are.
            val list = runCatching { UserApi.getMyDepts() }.getOrNull() ?: return@launch
            val can = list.size > 1
            _state.update {
                // The sheet closes if the new list has one department or none, and it does not
                // reopen if the user dismissed it meanwhile.
                it.copy(myDepts = list, canSwitch = can, sheetVisible = it.sheetVisible && can)
            }
        }
    }

    fun dismissSheet() { if (!_state.value.switching) _state.update { it.copy(sheetVisible = false) } }

    fun selectDept(dept: MyDept) {
        val s = _state.value
        if (s.switching) return
        // Choosing the current department only closes the sheet and sends no request.
        if (dept.id == s.deptId) { _state.update { it.copy(sheetVisible = false) }; return }

        _state.update { it.copy(switching = true) }
        viewModelScope.launch {
            try {
                val user = UserApi.switchDept(dept.id)
                SessionStore.mergeUser(user)
                CurrentVisit.value = null
                val fresh = loadFromSession()
                _state.update {
                    it.copy(
                        name = fresh.name, phone = fresh.phone, role = fresh.role,
                        deptName = fresh.deptName.ifBlank { dept.name },
                        deptId = fresh.deptId.ifBlank { dept.id },
                        sheetVisible = false, switching = false,
                        message = "已切换到${dept.name.ifBlank { "新部门" }}",
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    // A null or blank exception message is replaced by the default text.
                    it.copy(switching = false, message = e.message?.ifBlank { null } ?: "切换失败")
                }
            }
        }
    }

    // ----- 注销账号 -----

    fun deleteAccount() {
        if (_state.value.deleting) return
        _state.update { it.copy(deleting = true) }
        viewModelScope.launch {
            try {
                UserApi.deleteAccount()
                // The session is cleared only after the server call succeeds, so a failed call
                // leaves the user signed in.
                SessionStore.clear()
                CurrentVisit.value = null
                _state.update { it.copy(deleting = false, accountDeleted = true) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(deleting = false, message = e.message?.ifBlank { null } ?: "注销失败，请重试")
                }
            }
        }
    }
}

private fun loadFromSession() = ProfileUiState(
    name = SessionStore.userDisplayName(),
    phone = SessionStore.userPhone(),
    role = SessionStore.userRole(),
    deptName = SessionStore.deptName(),
    deptId = SessionStore.deptId(),
)
