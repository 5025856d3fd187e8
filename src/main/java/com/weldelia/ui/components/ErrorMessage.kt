/*
 * Shows one error line in the primary color with a 清除 button beside it. The row stays as long as
 * the caller keeps passing a message; the button only calls onClear.
 */
package com.weldelia.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldelia.ui.theme.Primary

/**
 * 错误提示，点击“清除”后消失
 */
@Composable
fun ErrorMessage(message: String, onClear: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text whatever width the button leaves, so a long message wraps
        // instead of pushing the button off the row.
        Text(text = message, color = Primary, modifier = Modifier.weight(1f))
        TextButton(onClick = onClear) { Text("清除") }
    }
}
