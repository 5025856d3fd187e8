/*
 * Shows the new-alert dialog with the unviewed count and three buttons wired straight to the
 * ViewModel: close, stop or play the sound, and mute or unmute for the session. The dialog state,
 * the sound state and the session flag all live in the ViewModel, so this code only renders them
 * and forwards clicks. Tapping outside the dialog also calls dismissAlertDialog.
 */
package com.weldelia.ui.screen

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.weldelia.ui.viewmodel.WeldeliaViewModel

/**
 * 警报弹窗：停止或播放声音、本次会话静音、关闭
 */
@Composable
fun AlertSoundDialog(viewModel: WeldeliaViewModel, unviewedCount: Int) {
    val isPlaying by viewModel.isAlertSoundPlaying.collectAsState()
    val isEnabledForSession by viewModel.isAlertEnabledForSession.collectAsState()

    AlertDialog(
        onDismissRequest = viewModel::dismissAlertDialog,
        title = { Text("新警报") },
        text = { Text("有 $unviewedCount 条未处理的警报") },
        confirmButton = {
            TextButton(onClick = viewModel::dismissAlertDialog) { Text("关闭") }
        },
        dismissButton = {
            TextButton(onClick = viewModel::toggleAlertSound) { Text(if (isPlaying) "停止声音" else "播放声音") }
            // Muting closes the dialog; only the test alert shows it again while muted.
            TextButton(onClick = { viewModel.setAlertEnabledForSession(!isEnabledForSession) }) {
                // The label names the action the click takes: muting while enabled, restoring
                // otherwise.
                Text(if (isEnabledForSession) "本次静音" else "恢复提醒")
            }
        }
    )
}
