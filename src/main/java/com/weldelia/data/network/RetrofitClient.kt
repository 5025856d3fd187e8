package com.weldelia.data.network

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The host's base URL is http://alarm-host.example/ unless the system property weldelia.baseUrl
 * names another.
 */
object RetrofitClient {
    val BASE_URL: String = System.getProperty("weldelia.baseUrl", "http://alarm-host.example/")

    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
