/*
 * Runs WeldeliaRepository against a fresh AlarmHost in each test, checking login, the parsed alert
 * list, marking viewed, the alerts switch and the connection test end to end. Host state after
 * each write is read back through AlarmHost.get.
 */
package com.weldelia.data.repository

import com.weldelia.AlarmHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository against the stand-in alarm host. */
@RunWith(RobolectricTestRunner::class)
class WeldeliaRepositoryHostTest {
    @get:Rule
    val host = AlarmHost()

    /**
     * Lazy, so the repository is built only after the rule has set the base URL property;
     * AlarmHost reuses its first port, so a URL captured once still matches later hosts.
     */
    private val repository by lazy { WeldeliaRepository() }

    @Test
    fun loginAcceptsOnlyTheHostsPassword() = runBlocking {
        assertEquals(true, repository.login(AlarmHost.USERNAME, AlarmHost.PASSWORD).first().getOrThrow())
        // A wrong password still returns success, with false: the host answers normally and its
        // page is read as a rejection.
        assertEquals(false, repository.login(AlarmHost.USERNAME, "wrong").first().getOrThrow())
    }

    @Test
    fun getAlertsReadsTheHostsList() = runBlocking {
        val alerts = repository.getAlerts().first().getOrThrow()
        // The host's list is unviewed, viewed, unviewed, in this order.
        assertEquals(listOf(false, true, false), alerts.map { it.viewed })
        assertEquals("cam1-20261217-0815.mp4", alerts[0].video.name)
        assertEquals(1797495330000, alerts[0].alertTime)
        // A relative thumbnail is read against the host's address.
        assertEquals(host.baseUrl + "thumbnails/cam1-20261217-0815.png", alerts[0].video.thumbnail)
    }

    @Test
    fun markViewedAndToggleAlertReachTheHost() = runBlocking {
        assertTrue(repository.markViewed("cam1-20261217-0815.mp4").first().getOrThrow())
        assertTrue(host.get("api/alerts").contains(""""alertTimeFormatted": "2026-12-17 08:15:30", "viewed": true"""))
        // An unknown name is a failure whose message names the missing video.
        val unknown = repository.markViewed("missing.mp4").first()
        assertEquals("未找到视频: missing.mp4", unknown.exceptionOrNull()?.message)

        assertTrue(repository.toggleAlert(false).first().getOrThrow())
        assertTrue(host.get("alerts").contains("警报开关: 关"))
    }

    @Test
    fun testConnectionReachesTheHost() = runBlocking {
        assertTrue(repository.testConnection().first().getOrThrow())
    }
}
