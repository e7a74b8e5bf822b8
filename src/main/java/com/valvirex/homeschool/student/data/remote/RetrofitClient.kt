package com.valvirex.homeschool.student.data.remote

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one ApiService of the app, with Gson on the school's API.
 */
object RetrofitClient {

    private const val BASE_URL = "https://app.school-portal.example/"

    /**
     * Setting: a base URL on this machine, e.g. -Dhomeschool.api.url=http://127.0.0.1:8080/.
     * When set, every request, the version check's absolute URL included, goes to its host and
     * port; unset, the code's own URLs stay. It is read on each request.
     */
    const val API_URL_PROPERTY = "homeschool.api.url"

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            val target = System.getProperty(API_URL_PROPERTY)?.toHttpUrlOrNull()
                ?: return@addInterceptor chain.proceed(request)
            val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
            chain.proceed(request.newBuilder().url(url).build())
        }
        .build()

    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
