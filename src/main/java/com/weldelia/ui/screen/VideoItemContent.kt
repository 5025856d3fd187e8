package com.weldelia.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldelia.data.model.Alert
import com.weldelia.ui.components.AlertCard

/**
 * 视频列表中下标为 index 的条目
 */
@Composable
internal fun LazyItemScope.VideoItemContent(
    items: List<Alert>,
    index: Int,
    onVideoClick: (Alert) -> Unit
) {
    // The index must be within items, or this throws.
    val alert = items[index]
    // A click passes the shown alert to onVideoClick, and the mark-viewed badge does nothing here.
    AlertCard(
        alert = alert,
        onClick = {
            onVideoClick(alert)
        },
        onMarkViewed = {}
    )
}
