/*
 * Shows a full-screen splash image and, from one launched coroutine, may load alerts, then waits
 * and calls onSplashFinished once. The login flag is collected as state, so each check inside the
 * coroutine reads the value current at that moment rather than the value at launch. The image uses
 * FillBounds, so it is stretched to the screen without keeping its aspect ratio.
 */
package com.weldelia.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.weldelia.R
import com.weldelia.ui.viewmodel.WeldeliaViewModel

/**
 * 启动画面
 *
 * 全屏显示启动图，已登录时先加载警报，延时后回调 onSplashFinished。
 *
 * @param onSplashFinished 启动完成回调
 * @param viewModel ViewModel(由外层传入)
 */
@Composable
fun SplashScreen(onSplashFinished: () -> Unit, viewModel: WeldeliaViewModel) {
    val isLoggedIn = viewModel.isLoggedIn.collectAsState()

    // 启动画面 1.5 秒后跳转
    LaunchedEffect(true) {
        // Only a logged-in user starts the alert fetch, and it runs before any waiting.
        if (isLoggedIn.value) viewModel.getAlerts()
        kotlinx.coroutines.delay(1500)
        // 已登录时额外等待 0.5 秒再跳
        if (isLoggedIn.value) kotlinx.coroutines.delay(500)

        // The total wait is 1500 ms, or 2000 ms when the second check finds the user logged in.
        onSplashFinished()
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(id = R.drawable.loading),
            contentDescription = "启动画面",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
    }
}
