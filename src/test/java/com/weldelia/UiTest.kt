/*
 * Base for the UI tests. Each test runs MainActivity under Robolectric on a fixed 360x640dp xhdpi
 * screen, with a host rule that wraps the Compose rule. Before each test, the stored session is
 * cleared, alerts are turned back on, and the alert sound resource is registered with the shadow
 * media player. Helpers launch the app logged out or logged in, wait on text or content
 * description, type credentials, and find top-bar buttons by their position next to the alerts
 * switch.
 */
package com.weldelia

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.weldelia.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** MainActivity under Robolectric against the stand-in alarm host, used as a person would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class UiTest {
    /**
     * As the outer rule (order 0), the host starts before the Compose rule and stops after it.
     */
    @get:Rule(order = 0)
    val host = AlarmHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    protected val session = SessionManager(ApplicationProvider.getApplicationContext())

    @Before
    fun startLoggedOut() {
        // The preferences DataStore outlives a test, so each starts from a logged-out session.
        runBlocking {
            session.clearSession()
            session.setAlertEnabled(true)
        }
        // Gives the shadow player a 400 ms length with no preparation delay for the alert sound's
        // resource URI, so it can play that source.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://com.weldelia/${R.raw.alert}"),
            ShadowMediaPlayer.MediaInfo(400, 0)
        )
    }

    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    protected fun launchLoggedIn(): ActivityScenario<MainActivity> {
        // Setting the flag directly skips the login form; waiting for the last card of the alerts
        // tab means the list has loaded.
        runBlocking { session.setLoggedIn(true) }
        return launch().also { waitFor("cam1-20261216-2303.mp4") }
    }

    protected fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        // Matches text or content description, because some targets, such as the top-bar switch,
        // carry only a description.
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodes(hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the alerts list shows this many 标记为已处理 badges. */
    protected fun waitForUnviewed(count: Int) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText("标记为已处理").fetchSemanticsNodes().size == count
    }

    protected fun logIn(password: String) {
        waitFor("登录")
        compose.onNodeWithText("用户名").performTextInput(AlarmHost.USERNAME)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("登录").performClick()
    }

    /** The top bar's buttons beside the alerts switch, in order: test alert, refresh, log out. */
    protected fun topBarButton(index: Int): SemanticsNodeInteraction =
        compose.onNode(hasContentDescription("警报声音", substring = true)).onSiblings().filter(hasClickAction())[index]
}
