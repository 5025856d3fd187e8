package com.weldelia

import java.net.HttpURLConnection
import java.net.URL
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in alarm host from stubs/ afresh for each test, on the same port each time,
 * and points RetrofitClient at it.
 */
class AlarmHost : ExternalResource() {
    private lateinit var process: Process
    lateinit var baseUrl: String

    override fun before() {
        process = ProcessBuilder("python3", "stubs/alarm_host.py", port.toString(), USERNAME, PASSWORD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        baseUrl = process.inputStream.bufferedReader().readLine()
        port = URL(baseUrl).port
        System.setProperty("weldelia.baseUrl", baseUrl)
    }

    override fun after() = stop()

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    fun get(path: String): String = URL(baseUrl + path).readText()

    /** Changes the host's state as another client of it would. */
    fun post(path: String, form: String): String =
        (URL(baseUrl + path).openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write(form.toByteArray()) }
            inputStream.bufferedReader().readText()
        }

    companion object {
        const val USERNAME = "admin"
        const val PASSWORD = "secret"
        private var port = 0
    }
}
