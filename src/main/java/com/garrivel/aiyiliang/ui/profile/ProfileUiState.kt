/*
 * Immutable snapshot of the profile screen: user details, department list and selection, plus
 * flags for the sheet, switching, deletion and an optional message.
 */
package com.garrivel.aiyiliang.ui.profile

import com.garrivel.aiyiliang.data.api.MyDept

data class ProfileUiState(
    val name: String = "",
    val phone: String = "",
    val role: String = "",
    val deptName: String = "",
    val deptId: String = "",
    val myDepts: List<MyDept> = emptyList(),
    val canSwitch: Boolean = false,
    val sheetVisible: Boolean = false,
    val switching: Boolean = false,
    val deleting: Boolean = false,
    val accountDeleted: Boolean = false,
    val message: String? = null,
)
