package com.weldelia.data.network

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 警报主机的接口，响应体均按字符串读取
 */
interface ApiService {
    /** The host answers with its HTML page, which holds 用户名或密码错误 when the login fails. */
    @FormUrlEncoded
    @POST("login")
    suspend fun login(@Field("username") username: String, @Field("password") password: String): Response<String>

    /** The alerts as a JSON array. */
    @GET("api/alerts")
    suspend fun getAlertsJson(): Response<String>

    /** The HTML page that holds `var alerts = [...];`. */
    @GET("alerts")
    suspend fun getAlerts(): Response<String>

    @FormUrlEncoded
    @POST("api/toggle_alert")
    suspend fun toggleAlert(@Field("enabled") enabled: Boolean): Response<String>

    @FormUrlEncoded
    @POST("api/mark_viewed")
    suspend fun markViewed(@Field("video_name") videoName: String): Response<String>

    @GET("api/test")
    suspend fun testConnection(): Response<String>
}
