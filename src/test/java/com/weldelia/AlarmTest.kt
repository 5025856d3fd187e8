/*
 * Drives the alert dialog through MainActivity against the host from the base class. The host
 * starts with two unviewed alerts, so logging in, or launching already logged in, opens the dialog
 * with the sound playing. The sound state is read straight from the activity's ViewModel rather
 * than from the screen. The refresh helper has the host mark one alert viewed, as another client
 * would, and then waits for one badge to remain. This checks whether muting or the host's switch
 * keeps the dialog shut afterwards.
 */
package com.weldelia

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.weldelia.ui.viewmodel.WeldeliaViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** The alarm dialog and its sound. */
class AlarmTest : UiTest() {
    /**
     * onActivity runs its block synchronously on the main thread, so playing is set before it is
     * returned; the ViewModel comes from the activity's store.
     */
    private fun ActivityScenario<MainActivity>.isPlaying(): Boolean {
        var playing = false
        onActivity { playing = ViewModelProvider(it)[WeldeliaViewModel::class.java].isAlertSoundPlaying.value }
        return playing
    }

    private fun assertDialogShut(scenario: ActivityScenario<MainActivity>) {
        compose.onNodeWithText("新警报").assertDoesNotExist()
        assertEquals(false, scenario.isPlaying())
    }

    /** Another client marks one alert handled; a refresh then brings the host's changed list. */
    private fun refreshWithOneAlertLeft() {
        host.post("api/mark_viewed", "video_name=cam1-20261217-0815.mp4")
        // Index 1 is the refresh button in topBarButton's order.
        topBarButton(1).performClick()
        waitForUnviewed(1)
    }

    @Test
    fun loggingInWithUnviewedAlertsSoundsTheAlarm() {
        val scenario = launch()
        logIn(AlarmHost.PASSWORD)
        waitFor("有 2 条未处理的警报")
        compose.onNodeWithText("停止声音").assertExists()
        assertEquals(true, scenario.isPlaying())
    }

    @Test
    fun theDialogStopsAndPlaysTheSoundAndCloses() {
        val scenario = launchLoggedIn()
        compose.onNodeWithText("停止声音").performClick()
        compose.onNodeWithText("播放声音").assertExists()
        assertEquals(false, scenario.isPlaying())
        compose.onNodeWithText("播放声音").performClick()
        assertEquals(true, scenario.isPlaying())
        compose.onNodeWithText("关闭").performClick()
        assertDialogShut(scenario)
    }

    @Test
    fun mutingForTheSessionOutlastsARefresh() {
        val scenario = launchLoggedIn()
        compose.onNodeWithText("本次静音").performClick()
        assertDialogShut(scenario)
        refreshWithOneAlertLeft()
        assertDialogShut(scenario)
    }

    @Test
    fun alertsOffOnTheHostKeepTheDialogShutButTheTestAlertOpensIt() {
        val scenario = launchLoggedIn()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithContentDescription("关闭警报声音").performClick()
        waitFor("打开警报声音")
        refreshWithOneAlertLeft()
        assertDialogShut(scenario)
        // With alerts off on the host, the refresh left the dialog shut, but the test-alert button
        // at index 0 still opens it and starts the sound.
        topBarButton(0).performClick()
        waitFor("新警报")
        assertEquals(true, scenario.isPlaying())
    }

    @Test
    fun markingTheLastUnviewedAlertClosesTheDialog() {
        // Marked before launch, so the dialog opens with a count of 1.
        host.post("api/mark_viewed", "video_name=cam1-20261217-0815.mp4")
        val scenario = launchLoggedIn()
        waitFor("有 1 条未处理的警报")
        compose.onNodeWithText("标记为已处理").performClick()
        // Marking the only unviewed alert leaves zero, which is expected to stop the sound and
        // close the dialog; waitUntil covers the round trip to the host.
        compose.waitUntil(10_000) { !scenario.isPlaying() }
        assertDialogShut(scenario)
    }
}
