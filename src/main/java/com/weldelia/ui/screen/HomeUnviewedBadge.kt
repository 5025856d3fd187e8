/*
 * Draws the home screen's notification badge from unviewedCount, reading the state on each
 * recomposition.
 */
package com.weldelia.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.weldelia.ui.theme.Primary
import com.weldelia.ui.theme.TextColor

internal class HomeUnviewedBadge(
    private val unviewedCount: State<Int>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // At zero the container turns transparent and no number is drawn, so only the bell shows.
        // At 3, "3" appears beside the bell on a Primary background.
        Badge(
            containerColor = if (unviewedCount.value > 0) Primary else Color.Transparent,
            contentColor = TextColor
        ) {
            if (unviewedCount.value > 0) {
                Text(unviewedCount.value.toString())
            }
            Icon(Icons.Default.Notifications, contentDescription = "警报")
        }
    }
}
