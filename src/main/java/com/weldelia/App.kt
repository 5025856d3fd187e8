/*
 * Picks the top-level screen from two pieces of state: a saveable splash flag and the ViewModel's
 * login flow. The splash shows first until its callback sets the flag. After that, the login flag
 * alone chooses between the home screen and the login screen, and every screen gets the same
 * ViewModel.
 */
package com.weldelia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.weldelia.ui.screen.HomeScreen
import com.weldelia.ui.screen.LoginScreen
import com.weldelia.ui.screen.SplashScreen
import com.weldelia.ui.theme.WeldeliaTheme
import com.weldelia.ui.viewmodel.WeldeliaViewModel

/**
 * 应用入口：启动画面之后，未登录显示登录页，已登录显示首页
 */
@Composable
fun App() {
    WeldeliaTheme {
        // One ViewModel for the activity, handed to every screen.
        val viewModel: WeldeliaViewModel = viewModel()
        val isLoggedIn by viewModel.isLoggedIn.collectAsState()
        // rememberSaveable keeps the flag through rotation and saved-state restore, so the splash
        // does not play again on each configuration change.
        var splashFinished by rememberSaveable { mutableStateOf(false) }

        when {
            !splashFinished -> SplashScreen(onSplashFinished = { splashFinished = true }, viewModel = viewModel)
            isLoggedIn -> HomeScreen(viewModel)
            else -> LoginScreen(viewModel)
        }
    }
}
