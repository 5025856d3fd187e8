/*
 * Turns the server's HTTP API into cold Flows that each emit a single Result and run their
 * requests on Dispatchers.IO when collected. Failed HTTP responses and thrown exceptions become
 * Result.failure with a user-facing message instead of reaching the collector as an exception.
 * Alerts are read from the JSON endpoint first. If that fails or yields nothing, they are read
 * from the HTML page, where the embedded alerts array is cut out and passed to the same JSON
 * parser. The only shared state is the service and base URL taken from RetrofitClient, so the
 * methods can be called in any order.
 */
package com.weldelia.data.repository

import android.util.Log
import com.weldelia.data.model.Alert
import com.weldelia.data.model.Video
import com.weldelia.data.network.RetrofitClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException

class WeldeliaRepository {
    /**
     * The shared Retrofit service from RetrofitClient; every request below goes through it, and
     * the repository keeps no mutable state of its own.
     */
    private val apiService = RetrofitClient.apiService
    private val TAG = "WeldeliaRepository"
    
    /**
     * 基础URL，用于拼接相对路径
     */
    private val BASE_URL = RetrofitClient.BASE_URL
    
    /**
     * 执行登录操作
     */
    suspend fun login(username: String, password: String): Flow<Result<Boolean>> = flow {
        try {
            val response = apiService.login(username, password)
            // An empty body counts as a failed response here, whereas the JSON-based methods below
            // pass an empty body to JSONObject, which throws and ends up as a parse failure.
            if (response.isSuccessful && !response.body().isNullOrEmpty()) {
                val html = response.body()!!
                
                // 检查是否登录成功（通过HTML中是否包含错误信息判断）
                val isLoginSuccess = !html.contains("用户名或密码错误")
                
                // Success only means a non-empty page came back; the Boolean says whether the
                // credentials were accepted. For example, a 200 page containing the error phrase
                // yields Result.success(false).
                emit(Result.success(isLoginSuccess))
            } else {
                emit(Result.failure(Exception("登录失败，请检查网络连接")))
            }
        } catch (e: HttpException) {
            // HttpException is caught before IOException and the generic Exception so each kind
            // gets its own log line and message prefix; message() here is Retrofit's HTTP status
            // message, not Throwable.message.
            Log.e(TAG, "登录HTTP错误: ${e.message()}")
            emit(Result.failure(Exception("网络错误: ${e.message()}")))
        } catch (e: IOException) {
            Log.e(TAG, "登录IO错误: ${e.message}")
            emit(Result.failure(Exception("网络连接失败: ${e.message}")))
        } catch (e: Exception) {
            Log.e(TAG, "登录未知错误: ${e.message}")
            emit(Result.failure(Exception("未知错误: ${e.message}")))
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * 获取警报数据
     * 尝试获取JSON格式数据，如果失败则获取HTML并解析
     */
    suspend fun getAlerts(): Flow<Result<List<Alert>>> = flow {
        try {
            // 首先尝试使用JSON格式获取数据
            try {
                val jsonResponse = apiService.getAlertsJson()
                if (jsonResponse.isSuccessful && !jsonResponse.body().isNullOrEmpty()) {
                    val alerts = parseAlertsFromJson(jsonResponse.body()!!)
                    // An empty parsed list is not emitted, so control falls through to the HTML
                    // request; a JSON endpoint answering with an empty array still costs a second
                    // request.
                    if (alerts.isNotEmpty()) {
                        emit(Result.success(alerts))
                        // Leaves the flow builder so the HTML fallback is skipped and only this
                        // one Result is emitted.
                        return@flow
                    }
                }
            } catch (e: Exception) {
                // Any JSON-path error, including the exception parseAlertsFromJson rethrows, is
                // logged and swallowed here so the HTML request still runs.
                Log.e(TAG, "从JSON获取警报失败，尝试从HTML获取: ${e.message}")
            }
            
            // 如果JSON格式失败，则尝试获取HTML并解析
            val htmlResponse = apiService.getAlerts()
            if (htmlResponse.isSuccessful && !htmlResponse.body().isNullOrEmpty()) {
                val alerts = parseAlertsFromHtml(htmlResponse.body()!!)
                // Unlike the JSON path, an empty list parsed from the HTML page is emitted as a
                // success.
                emit(Result.success(alerts))
            } else {
                emit(Result.failure(Exception("获取警报失败，请检查网络连接")))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "获取警报HTTP错误: ${e.message()}")
            emit(Result.failure(Exception("网络错误: ${e.message()}")))
        } catch (e: IOException) {
            Log.e(TAG, "获取警报IO错误: ${e.message}")
            emit(Result.failure(Exception("网络连接失败: ${e.message}")))
        } catch (e: Exception) {
            Log.e(TAG, "获取警报未知错误: ${e.message}")
            emit(Result.failure(Exception("未知错误: ${e.message}")))
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * 切换警报状态
     */
    suspend fun toggleAlert(enabled: Boolean): Flow<Result<Boolean>> = flow {
        try {
            val response = apiService.toggleAlert(enabled)
            // The body must be a JSON object with a boolean success field; a non-JSON or empty
            // body, or a missing field, throws inside the inner try and is reported as a parse
            // failure rather than a network failure.
            if (response.isSuccessful && response.body() != null) {
                try {
                    val json = JSONObject(response.body()!!)
                    val success = json.getBoolean("success")
                    // The server's message is optional; when it is absent, the fixed fallback text
                    // becomes the failure message.
                    val message = if (json.has("message")) json.getString("message") else null
                    
                    if (success) {
                        emit(Result.success(true))
                    } else {
                        emit(Result.failure(Exception(message ?: "切换警报状态失败")))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "解析切换警报响应JSON错误: ${e.message}")
                    emit(Result.failure(Exception("解析响应失败: ${e.message}")))
                }
            } else {
                emit(Result.failure(Exception("切换警报状态失败，请检查网络连接")))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "切换警报HTTP错误: ${e.message()}")
            emit(Result.failure(Exception("网络错误: ${e.message()}")))
        } catch (e: IOException) {
            Log.e(TAG, "切换警报IO错误: ${e.message}")
            emit(Result.failure(Exception("网络连接失败: ${e.message}")))
        } catch (e: Exception) {
            Log.e(TAG, "切换警报未知错误: ${e.message}")
            emit(Result.failure(Exception("未知错误: ${e.message}")))
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * 标记视频为已查看
     */
    suspend fun markViewed(videoName: String): Flow<Result<Boolean>> = flow {
        try {
            val response = apiService.markViewed(videoName)
            if (response.isSuccessful && response.body() != null) {
                try {
                    val json = JSONObject(response.body()!!)
                    // Same response contract as toggleAlert: success true maps to
                    // Result.success(true), and success false maps to a failure carrying the
                    // server's message.
                    val success = json.getBoolean("success")
                    val message = if (json.has("message")) json.getString("message") else null
                    
                    if (success) {
                        emit(Result.success(true))
                    } else {
                        emit(Result.failure(Exception(message ?: "标记视频为已查看失败")))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "解析标记已查看响应JSON错误: ${e.message}")
                    emit(Result.failure(Exception("解析响应失败: ${e.message}")))
                }
            } else {
                emit(Result.failure(Exception("标记视频为已查看失败，请检查网络连接")))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "标记已查看HTTP错误: ${e.message()}")
            emit(Result.failure(Exception("网络错误: ${e.message()}")))
        } catch (e: IOException) {
            Log.e(TAG, "标记已查看IO错误: ${e.message}")
            emit(Result.failure(Exception("网络连接失败: ${e.message}")))
        } catch (e: Exception) {
            Log.e(TAG, "标记已查看未知错误: ${e.message}")
            emit(Result.failure(Exception("未知错误: ${e.message}")))
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * 测试连接
     */
    suspend fun testConnection(): Flow<Result<Boolean>> = flow {
        try {
            val response = apiService.testConnection()
            if (response.isSuccessful && response.body() != null) {
                try {
                    val json = JSONObject(response.body()!!)
                    // A reachable server that answers with success false still yields a failure,
                    // so this checks the server's own verdict and not just connectivity.
                    val success = json.getBoolean("success")
                    val message = if (json.has("message")) json.getString("message") else null
                    
                    if (success) {
                        emit(Result.success(true))
                    } else {
                        emit(Result.failure(Exception(message ?: "连接测试失败")))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "解析测试连接响应JSON错误: ${e.message}")
                    emit(Result.failure(Exception("解析响应失败: ${e.message}")))
                }
            } else {
                emit(Result.failure(Exception("连接测试失败，请检查网络连接")))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "测试连接HTTP错误: ${e.message()}")
            emit(Result.failure(Exception("网络错误: ${e.message()}")))
        } catch (e: IOException) {
            Log.e(TAG, "测试连接IO错误: ${e.message}")
            emit(Result.failure(Exception("网络连接失败: ${e.message}")))
        } catch (e: Exception) {
            Log.e(TAG, "测试连接未知错误: ${e.message}")
            emit(Result.failure(Exception("未知错误: ${e.message}")))
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * 通过JSON解析警报数据
     */
    private fun parseAlertsFromJson(json: String): List<Alert> {
        val alerts = mutableListOf<Alert>()
        try {
            // Expects a top-level array. Each element needs a video object plus alertTime,
            // alertTimeFormatted and viewed; any missing key or wrong type throws JSONException
            // and aborts the whole parse instead of skipping that element.
            val jsonArray = JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val alertObject = jsonArray.getJSONObject(i)
                val videoObject = alertObject.getJSONObject("video")
                
                // 处理缩略图URL，如果是相对路径则转换为完整URL
                val thumbnail = videoObject.getString("thumbnail").let {
                    // Both http and https prefixes keep the value as is; otherwise it is appended
                    // to BASE_URL, e.g. "/thumbs/a.jpg" becomes BASE_URL + "/thumbs/a.jpg" with no
                    // slash handling.
                    if (it.startsWith("http")) it else BASE_URL + it
                }
                
                val video = Video(
                    name = videoObject.getString("name"),
                    url = videoObject.getString("url"),
                    size = videoObject.getString("size"),
                    type = videoObject.getString("type"),
                    putTime = videoObject.getString("putTime"),
                    timestamp = videoObject.getLong("timestamp"),
                    thumbnail = thumbnail
                )
                
                val alert = Alert(
                    video = video,
                    alertTime = alertObject.getLong("alertTime"),
                    alertTimeFormatted = alertObject.getString("alertTimeFormatted"),
                    viewed = alertObject.getBoolean("viewed")
                )
                
                alerts.add(alert)
            }
            
            Log.d(TAG, "成功从JSON解析到 ${alerts.size} 个警报")
            return alerts
        } catch (e: Exception) {
            Log.e(TAG, "解析JSON字符串错误: ${e.message}")
            // Rethrown so the caller decides what happens: getAlerts' inner catch moves on to the
            // HTML page, and when called via parseAlertsFromHtml the error reaches getAlerts'
            // outer generic handler.
            throw e
        }
        return alerts
    }
    
    /**
     * 解析HTML页面中的警报数据
     */
    private fun parseAlertsFromHtml(html: String): List<Alert> {
        val alerts = mutableListOf<Alert>()
        
        try {
            // 在HTML中查找JavaScript变量alerts的定义
            val alertsRegex = "var\\s+alerts\\s*=\\s*(\\[.*?\\])\\s*;".toRegex(RegexOption.DOT_MATCHES_ALL)
            // The lazy match with DOT_MATCHES_ALL captures from the first bracket after "var
            // alerts =" up to the first closing bracket followed by optional whitespace and a
            // semicolon, even across line breaks. For example, "var alerts = [{...}];" captures
            // "[{...}]".
            val matchResult = alertsRegex.find(html)
            
            if (matchResult != null && matchResult.groupValues.size > 1) {
                val alertsJson = matchResult.groupValues[1]
                // The captured text goes through the same JSON parser, so the page's embedded
                // array must use the same field names as the JSON endpoint.
                return parseAlertsFromJson(alertsJson)
            } else {
                Log.e(TAG, "在HTML中未找到警报数据")
                // A page without the alerts variable throws here, and getAlerts' outer catch turns
                // it into a failure result.
                throw Exception("在HTML中未找到警报数据")
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析警报HTML错误: ${e.message}")
            throw e
        }
        
        return alerts
    }
}
