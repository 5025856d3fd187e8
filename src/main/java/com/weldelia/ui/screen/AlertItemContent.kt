/*
 * Renders one lazy-list alert row: it looks up the alert at the given index and passes it to
 * AlertCard, with both callbacks bound to that alert.
 */
package com.weldelia.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.weldelia.data.model.Alert
import com.weldelia.ui.components.AlertCard

internal class AlertItemContent(
    private val items: List<Alert>,
    private val onAlertClick: (Alert) -> Unit,
    private val onMarkViewed: (Alert) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val alert = items[index]
        AlertCard(
            alert = alert,
            onClick = { onAlertClick(alert) },
            onMarkViewed = { onMarkViewed(alert) },
        )
    }
}
