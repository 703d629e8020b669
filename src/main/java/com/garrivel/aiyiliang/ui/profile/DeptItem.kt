/*
 * Draws one department row from the list, marked selected when its id equals the state's deptId,
 * then a faint divider inset 22dp on each side.
 */
package com.garrivel.aiyiliang.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garrivel.aiyiliang.data.api.MyDept

@Composable
internal fun LazyItemScope.DeptItem(
    items: List<MyDept>,
    index: Int,
    viewModel: ProfileViewModel,
    state: State<ProfileUiState>,
) {
    val dept = items[index]
    // Reading state.value during composition makes this row recompose when the state changes.
    val isSelected = dept.id == state.value.deptId
    // Every row gets the same enabled flag, false while switching is true.
    val enabled = !state.value.switching
    DeptRow(dept, isSelected, enabled) { viewModel.selectDept(dept) }
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 22.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
    )
}
