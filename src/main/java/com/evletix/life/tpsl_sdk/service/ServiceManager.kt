/*
 * Process-wide singleton that builds one OkHttpClient and one Retrofit lazily on the first
 * createService call. It reuses them for every later service, so all interfaces share the base
 * URL, Gson conversion, RxJava2 adapter, interceptors, timeouts and TLS settings. Callers obtain
 * it through instance, which the Holder object initializes on first access.
 */
package com.evletix.life.tpsl_sdk.service

import android.util.Log

import com.evletix.life.tpsl_sdk.utils.Configs

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ServiceManager private constructor() {

    private var okHttpClient: OkHttpClient? = null
    private var retrofit: Retrofit? = null

    /**
     * 创建Retrofit Service 服务
     */
    fun <T> createService(service: Class<T>): T {
        // Both fields are only checked for null, so values read at build time, such as
        // Configs.baseUrl, take effect once and later changes are not picked up.
        if (retrofit == null) {
            if (okHttpClient == null) {
                okHttpClient = createOkHttpClient()
            }
            retrofit = Retrofit.Builder()
                    .baseUrl(Configs.baseUrl)// 设置网络请求的Url地址
                    .addConverterFactory(GsonConverterFactory.create())//设置数据解析器
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//支持RxJava2
                    .client(okHttpClient)
                    .build()
        }
        return retrofit!!.create(service)
    }

    private fun createOkHttpClient(): OkHttpClient {
        // The logging interceptor is added after HeaderInterceptor, so it records each request as
        // HeaderInterceptor passes it on. Writes time out after 15 seconds; connects and reads
        // time out after 30.
        return OkHttpClient.Builder()
                .addInterceptor(HeaderInterceptor())
                .addInterceptor(getHttpLoggingInterceptor())
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .sslSocketFactory(Https.createSSLSocketFactory())
                .hostnameVerifier(Https.createHostnameVerifier())
                .build()
    }

    /**
     * 创建HttpLoggingInterceptor拦截器（日志拦截器）
     */
    private fun getHttpLoggingInterceptor(): HttpLoggingInterceptor {
        //日志显示级别
        val level: HttpLoggingInterceptor.Level = if (Log.isLoggable("okhttp", Log.DEBUG)) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        //新建log拦截器
        val loggingInterceptor = HttpLoggingInterceptor { message -> Log.d("okhttp", message) }

        // BODY logging is chosen only when Log.isLoggable reports the okhttp tag enabled at DEBUG;
        // otherwise NONE turns logging off.
        loggingInterceptor.level = level
        return loggingInterceptor
    }

    companion object {

        val instance: ServiceManager
            get() = Holder.holder
    }

    private object Holder {
        val holder = ServiceManager()
    }
}
