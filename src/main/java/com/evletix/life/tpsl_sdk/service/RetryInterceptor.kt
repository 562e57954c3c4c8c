/*
 * OkHttp interceptor that reissues a request whose response status is outside 200–299, up to
 * maxRetryNum extra times.
 */
package com.evletix.life.tpsl_sdk.service

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 *  请求失败时重试
 */
class RetryInterceptor(private val maxRetryNum: Int = 1): Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var response = chain.proceed(chain.request())
        var retryNum = 0
        // With the default of 1, at most two requests are sent. An IOException thrown by proceed
        // is not retried.
        while (!response.isSuccessful && retryNum < maxRetryNum) {
            retryNum++
            response.close()
            response = chain.proceed(chain.request())
        }
        return response
    }
}
