/*
 * Covers navigation at the App level: the splash followed by the login screen, a wrong password
 * showing the host's message, and a stopped host giving the network error until 清除 is pressed. It
 * also checks that the stored login flag persists across launches, both after logging in and after
 * logging out. Tests that relaunch close the first scenario with use, so the second activity
 * starts fresh from the same stored session.
 */
package com.weldelia

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/** Start, log in, stay logged in, log out, and an error on the login screen. */
class AppTest : UiTest() {
    @Test
    fun startShowsTheSplashThenTheLoginScreen() {
        launch()
        compose.onNodeWithContentDescription("启动画面").assertIsDisplayed()
        waitFor("登录")
        compose.onNodeWithText("用户名").assertIsDisplayed()
    }

    @Test
    fun wrongPasswordShowsTheHostsMessage() {
        launch()
        logIn("wrong")
        waitFor("用户名或密码错误")
    }

    @Test
    fun hostDownShowsTheNetworkErrorUntilCleared() {
        launch()
        // Stopping the host after launch makes the login request fail to connect, which is
        // expected to surface as the network error.
        host.stop()
        logIn(AlarmHost.PASSWORD)
        waitFor("网络连接失败", substring = true)
        compose.onNodeWithText("清除").performClick()
        compose.onNodeWithText("网络连接失败", substring = true).assertDoesNotExist()
    }

    @Test
    fun loginOpensHomeAndANewStartStaysThere() {
        launch().use {
            logIn(AlarmHost.PASSWORD)
            waitFor("cam1-20261217-0815.mp4")
        }
        launch()
        waitFor("cam1-20261217-0815.mp4")
        compose.onNodeWithText("用户名").assertDoesNotExist()
    }

    @Test
    fun logOutReturnsToTheLoginScreenForGood() {
        launchLoggedIn().use {
            compose.onNodeWithText("关闭").performClick()
            topBarButton(2).performClick()
            waitFor("登录")
        }
        launch()
        waitFor("登录")
    }
}
