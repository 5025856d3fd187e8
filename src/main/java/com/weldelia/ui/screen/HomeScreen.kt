/*
 * Lays out the signed-in screen. A top bar holds an unviewed badge and actions, a bottom bar
 * switches between the alert list and the video list, and the body shows a loading bar, any error,
 * and the selected list. All data comes from ViewModel flows collected here, while the chosen tab
 * is saved locally. Clicking a card sends its video URL to an external player with ACTION_VIEW,
 * and in the alerts tab a card can also mark its video viewed. The alert dialog is added whenever
 * the ViewModel's flag asks for it.
 */
package com.weldelia.ui.screen

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.weldelia.data.model.Alert
import com.weldelia.ui.components.ErrorMessage
import com.weldelia.ui.viewmodel.WeldeliaViewModel

/**
 * 首页：顶部栏、警报与视频两个列表、底部导航栏，以及警报弹窗
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(viewModel: WeldeliaViewModel) {
    val context = LocalContext.current
    val alerts by viewModel.alerts.collectAsState()
    val videos by viewModel.videos.collectAsState()
    // unviewedCount and isAlertEnabled are kept as State objects rather than delegated values, so
    // the helpers they are passed to read the current value themselves.
    val unviewedCount = viewModel.unviewedCount.collectAsState()
    val isAlertEnabled = viewModel.isAlertEnabled.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val showAlertDialog by viewModel.showAlertDialog.collectAsState()
    // The state object itself, not its value, is handed to the bottom bar content.
    val selectedTab = rememberSaveable { mutableStateOf(HomeTab.ALERTS) }
    // 点击卡片时用设备的播放器打开视频
    val openVideo = { alert: Alert ->
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(alert.video.url), "video/*"))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("警报") },
                navigationIcon = { HomeUnviewedBadge(unviewedCount)() },
                actions = { HomeTopBarActions(viewModel, isAlertEnabled, viewModel::logout)(this) }
            )
        },
        bottomBar = { NavigationBar { HomeNavigationBarContent(selectedTab, unviewedCount) } }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // Both rows sit above the list inside the scaffold padding, so they push the list down
            // instead of covering it.
            if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            errorMessage?.let { ErrorMessage(it, viewModel::clearErrorMessage) }
            val items = if (selectedTab.value == HomeTab.ALERTS) alerts else videos
            // Each tab keeps a list state of its own, so a switch starts at the top of its order.
            key(selectedTab.value) {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // alerts and videos share one element type, since one lambda reads video.name
                    // from whichever list is shown.
                    items(items.size, ItemKey({ it.video.name }, items), ItemContentType(NoContentType, items)) { index ->
                        if (selectedTab.value == HomeTab.ALERTS) {
                            // Marking goes to the ViewModel by video name; the card changes only
                            // once the collected alerts flow emits a new list.
                            AlertItemContent(items, openVideo) { viewModel.markViewed(it.video.name) }(this, index)
                        } else {
                            VideoItemContent(items, index, openVideo)
                        }
                    }
                }
            }
        }
    }

    // Reads unviewedCount.value here, so the dialog text follows the count on each recomposition.
    if (showAlertDialog) AlertSoundDialog(viewModel, unviewedCount.value)
}
