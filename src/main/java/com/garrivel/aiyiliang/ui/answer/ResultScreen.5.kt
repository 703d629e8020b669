package com.garrivel.aiyiliang.ui.answer

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivel.aiyiliang.ui.theme.AppColors

// A row that shows a label and its value side by side and draws nothing when the
// value is blank.
@Composable
private fun MetaRow(label: String, value: String) {
    // Returning early also drops the label and the top padding, so a blank or whitespace-only
    // value leaves no gap.
    if (value.isBlank()) return
    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
        // The fixed 64 by 20 dp box lines up the values of stacked rows at one column.
        Text(
            label,
            color = AppColors.subtle,
            fontSize = 12.sp,
            modifier = Modifier.size(64.dp, 20.dp)
        )
        // Weight gives the value the rest of the row's width, so long text wraps there.
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
            fontSize = 12.sp,
            lineHeight = 19.sp,
            modifier = Modifier.weight(1f)
        )
    }
}
