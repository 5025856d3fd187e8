/*
 * Runs WeldeliaRepository against one MockWebServer whose queued answers script each call.
 * getAlerts tries the JSON endpoint first and falls back to the HTML page when that answer is
 * empty, unparsable or an error. It fails when the page holds no alerts array or when both
 * requests fail. The other calls turn bad bodies, success false, error codes and dropped
 * connections into failures with fixed messages.
 */
package com.weldelia.data.repository

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository's fallback and error branches against a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class WeldeliaRepositoryErrorTest {
    /**
     * Lazy, so the repository is built inside a test, after the companion has started the server
     * and set the property.
     */
    private val repository by lazy { WeldeliaRepository() }

    private fun answer(vararg bodies: String) =
        bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    @Test
    fun getAlertsFallsBackToTheHtmlPage() = runBlocking {
        val alert = """{"video":{"name":"a.mp4","url":"http://h/a.mp4","size":"1 MB","type":"mp4",
            "putTime":"t","timestamp":2,"thumbnail":"http://h/a.png"},"alertTime":1,"alertTimeFormatted":"f","viewed":false}"""
        val page = "<script>var alerts = [$alert];</script>"
        answer("[]", page)
        assertEquals("a.mp4", repository.getAlerts().first().getOrThrow().single().video.name)
        // Each getAlerts call here takes two queued answers in order: first the JSON endpoint's,
        // then the page's.
        answer("not json", page)
        assertEquals(1, repository.getAlerts().first().getOrThrow().size)
        // A 500 from the JSON endpoint also falls back, so this call uses the 500 and then the
        // page.
        server.enqueue(MockResponse().setResponseCode(500))
        answer(page)
        assertEquals(1, repository.getAlerts().first().getOrThrow().size)
        // An empty JSON list plus a page without the alerts array is a failure, not an empty list.
        answer("[]", "<html>请登录</html>")
        assertTrue(repository.getAlerts().first().isFailure)
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("获取警报失败，请检查网络连接", repository.getAlerts().first().exceptionOrNull()?.message)
    }

    @Test
    fun badAnswersBecomeFailures() = runBlocking {
        answer("not json")
        // startsWith is used because the parse-failure message may carry more text after this
        // prefix.
        assertTrue(repository.toggleAlert(true).first().exceptionOrNull()!!.message!!.startsWith("解析响应失败"))
        answer("""{"success":false}""")
        // A well-formed body with success false is still a failure, with the call's own message.
        assertEquals("标记视频为已查看失败", repository.markViewed("a.mp4").first().exceptionOrNull()?.message)
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("登录失败，请检查网络连接", repository.login("u", "p").first().exceptionOrNull()?.message)
    }

    @Test
    fun hostDownIsANetworkError() = runBlocking {
        // Every connection, pooled or new, is dropped before an answer.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        }
        val error = repository.testConnection().first().exceptionOrNull()
        // Restores queued answers for later tests, since every test in the class shares this
        // server.
        server.dispatcher = QueueDispatcher()
        assertTrue(error!!.message!!.startsWith("网络连接失败"))
    }

    companion object {
        // RetrofitClient reads the base URL once, so the one server serves every test.
        val server = MockWebServer().apply {
            start()
            // url("/") ends in a slash, which Retrofit's baseUrl requires.
            System.setProperty("weldelia.baseUrl", url("/").toString())
        }
    }
}
