/*
 * Draws the home top bar's action row as four icon buttons in a fixed order. Each button hands its
 * click to the view model or to onLogout and keeps no state of its own. The sound button reads
 * isAlertEnabled on every recomposition, so its icon, label and tint follow the view model's state
 * rather than a local flag.
 */
package com.weldelia.ui.screen

import android.util.Log

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.weldelia.ui.theme.Primary
import com.weldelia.ui.theme.TextColor
import com.weldelia.ui.viewmodel.WeldeliaViewModel

// 顶部栏操作按钮：测试警报、切换警报声音、刷新警报、退出登录
internal class HomeTopBarActions(
    private val viewModel: WeldeliaViewModel,
    private val isAlertEnabled: State<Boolean>,
    private val onLogout: () -> Unit
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Logs under the tag HomeScreen first, then asks the view model to show an alert.
        IconButton(
            onClick = {
                Log.d("HomeScreen", "点击测试警报按钮")
                viewModel.forceShowAlert()
            },
            content = { Icon(Icons.Default.PlayArrow, contentDescription = null) }
        )

        // Sends the inverse of the current flag, so true leads to toggleAlert(false). The icon
        // changes only after isAlertEnabled itself changes.
        IconButton(
            onClick = { viewModel.toggleAlert(!isAlertEnabled.value) },
            content = {
                Icon(
                    imageVector = if (isAlertEnabled.value) Icons.Default.Info else Icons.Default.Warning,
                    contentDescription = if (isAlertEnabled.value) "关闭警报声音" else "打开警报声音",
                    tint = if (isAlertEnabled.value) Primary else TextColor.copy(alpha = 0.7f)
                )
            }
        )

        // Asks the view model for alerts again.
        IconButton(
            onClick = { viewModel.getAlerts() },
            content = { Icon(Icons.Default.Refresh, contentDescription = null) }
        )

        IconButton(
            onClick = onLogout,
            content = { Icon(Icons.Default.Close, contentDescription = null) }
        )
    }
}
