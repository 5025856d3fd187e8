/*
 * Checks the home screen against the host's three alerts. It covers list order in each tab, the
 * unviewed badge, marking an alert handled, opening a video, the alerts switch on the host, and
 * picking up changes by refresh and by polling. Each test starts logged in and closes the
 * new-alert dialog first. Host state is checked through AlarmHost.get on its JSON and HTML pages.
 */
package com.weldelia

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The home screen: both lists, badges, marking handled, opening a video, the top bar, polling. */
class HomeScreenTest : UiTest() {
    /**
     * Each matching card node carries several texts, and the second one is read as the file name,
     * in screen order.
     */
    private fun cardNames() = compose.onAllNodes(hasText(".mp4", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text][1].text }

    private fun openHome() = launchLoggedIn().also { compose.onNodeWithText("关闭").performClick() }

    @Test
    fun bothTabsListTheHostsAlertsWithTheirCount() {
        openHome()
        assertEquals(listOf("cam1-20261217-0815.mp4", "cam2-20261217-1942.mp4", "cam1-20261216-2303.mp4"), cardNames())
        // 2 is the unviewed badge, matching the host's two unviewed alerts.
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("视频").performClick()
        // The videos tab lists the same three files in a different order from the alerts tab.
        assertEquals(listOf("cam2-20261217-1942.mp4", "cam1-20261217-0815.mp4", "cam1-20261216-2303.mp4"), cardNames())
    }

    @Test
    fun markingHandledReachesTheHostAndLowersTheCount() {
        openHome()
        compose.onAllNodesWithText("标记为已处理")[0].performClick()
        waitForUnviewed(1)
        compose.onNodeWithText("1").assertExists()
        // The host's JSON is expected to show the first alert, found by its formatted time, as
        // viewed.
        assertTrue(host.get("api/alerts").contains(""""2026-12-17 08:15:30", "viewed": true"""))
    }

    @Test
    fun aCardClickOpensItsVideo() {
        openHome()
        compose.onNodeWithText("cam2-20261217-1942.mp4").performClick()
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The intent's data is expected to be the host's base URL plus videos/ and the file name.
        assertEquals(host.baseUrl + "videos/cam2-20261217-1942.mp4", intent.dataString)
    }

    @Test
    fun theAlertsSwitchReachesTheHostAndSurvivesARestart() {
        // use closes the first activity, so after relaunch the switch state must come back from
        // stored or host state rather than memory.
        openHome().use {
            compose.onNodeWithContentDescription("关闭警报声音").performClick()
            waitFor("打开警报声音")
            assertTrue(host.get("alerts").contains("警报开关: 关"))
        }
        launchLoggedIn()
        compose.onNodeWithContentDescription("打开警报声音").performClick()
        waitFor("关闭警报声音")
        assertTrue(host.get("alerts").contains("警报开关: 开"))
    }

    @Test
    fun refreshAndPollingPickUpTheHostsChanges() {
        openHome()
        host.post("api/mark_viewed", "video_name=cam1-20261217-0815.mp4")
        topBarButton(1).performClick()
        waitForUnviewed(1)
        host.post("api/mark_viewed", "video_name=cam1-20261216-2303.mp4")
        // Advances the main looper's clock by 30 seconds, so polling rather than a click picks up
        // the second change.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        waitForUnviewed(0)
    }
}
