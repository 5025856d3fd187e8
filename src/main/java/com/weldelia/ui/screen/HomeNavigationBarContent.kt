/*
 * Renders the two home navigation bar items inside the caller's row: one for alerts and one for
 * videos. Both items read and write the same caller-owned selectedTab state, so a tap switches the
 * tab and recomposition moves the highlight. Only the alerts item reads unviewedCount, which
 * decides whether it shows a badge and what number that badge holds. Both items use the same
 * colors, with unselected icon and text at 70% opacity.
 */
package com.weldelia.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.weldelia.ui.theme.DarkerBackground
import com.weldelia.ui.theme.Primary
import com.weldelia.ui.theme.TextColor

/**
 * 首页底部导航栏内容：警报与视频两个标签
 */
@Composable
internal fun RowScope.HomeNavigationBarContent(
    selectedTab: MutableState<HomeTab>,
    unviewedCount: State<Int>
) {
    // Reading selectedTab.value and unviewedCount.value during composition subscribes this item to
    // both states, so a change to either redraws it.
    NavigationBarItem(
        selected = selectedTab.value == HomeTab.ALERTS,
        onClick = { selectedTab.value = HomeTab.ALERTS },
        icon = {
            BadgedBox(
                badge = {
                    // 有未查看的警报时显示角标
                    if (unviewedCount.value > 0) {
                        Badge {
                            // Caps the shown number: 100 unviewed alerts shows "99+", while 42
                            // shows "42".
                            Text(text = if (unviewedCount.value > 99) "99+" else unviewedCount.value.toString())
                        }
                    }
                }
            ) {
                Icon(
                    imageVector = Icons.Filled.Notifications,
                    contentDescription = "警报"
                )
            }
        },
        label = { Text("警报") },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Primary,
            selectedTextColor = Primary,
            indicatorColor = DarkerBackground,
            unselectedIconColor = TextColor.copy(alpha = 0.7f),
            unselectedTextColor = TextColor.copy(alpha = 0.7f)
        )
    )
    // Mirrors the alerts item without a badge and stores VIDEOS in the same shared state.
    NavigationBarItem(
        selected = selectedTab.value == HomeTab.VIDEOS,
        onClick = { selectedTab.value = HomeTab.VIDEOS },
        icon = {
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "视频"
            )
        },
        label = { Text("视频") },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Primary,
            selectedTextColor = Primary,
            indicatorColor = DarkerBackground,
            unselectedIconColor = TextColor.copy(alpha = 0.7f),
            unselectedTextColor = TextColor.copy(alpha = 0.7f)
        )
    )
}
