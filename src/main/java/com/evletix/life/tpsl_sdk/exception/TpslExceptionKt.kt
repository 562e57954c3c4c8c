/*
 * Turns any Throwable into a TpslException whose exceptionID and message depend on the error's
 * type. Retrofit HTTP errors are split by status code. Gson parse errors and socket, host and
 * timeout errors get their own IDs, and other RuntimeExceptions are classified by their direct
 * cause. The top-level handleException(e) forwards with no message, and the extension prints the
 * stack trace before mapping.
 */
@file:JvmName("TpslExceptionKt")

package com.evletix.life.tpsl_sdk.exception

import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException

import retrofit2.HttpException

/** The form most callers use: handleException(e). */
fun handleException(e: Throwable): TpslException = e.handleException()

/**
 * 异常处理
 */
fun Throwable.handleException(message: String? = null): TpslException {
    this.printStackTrace()
    // Branches are tried top to bottom. Retrofit's HttpException and Gson's JsonParseException
    // both extend RuntimeException, so they must stay above the RuntimeException branch. A
    // directly thrown ConnectException is a SocketException and lands in that branch.
    return when(this) {
        is HttpException -> {
            when(this.code()) {
                404 -> TpslException(exceptionID = TpslException.NOT_FOUND_EXCEPTION, msg = "服务器找不到请求的内容,请稍后再试")
                500, 502, 503 -> TpslException(exceptionID = TpslException.SERVER_EXCEPTION, msg = "服务器连接错误,请稍后再试")
                // Example: code 504 and any unlisted code such as 401 both map to NET_EXCEPTION,
                // with different texts.
                504 -> TpslException(exceptionID = TpslException.NET_EXCEPTION, msg = "网络超时,请检查你的网络设置后重试")
                else -> TpslException(exceptionID = TpslException.NET_EXCEPTION, msg = "请求错误,请稍后再试")
            }
        }
        is JsonParseException, is MalformedJsonException -> {
            TpslException(exceptionID = TpslException.JSON_PARSE_EXCEPTION, msg = "数据解析错误,请稍后再试")
        }
        is SocketTimeoutException -> TpslException(exceptionID = TpslException.SOCKET_TIMEOUT_EXCEPTION, msg = "网络超时,请稍后再试")
        is SocketException,
        is UnknownHostException,
        is UnknownServiceException -> TpslException(exceptionID = TpslException.NET_EXCEPTION, msg = "网络异常,请稍后再试")
        is NoNetworkException -> TpslException(exceptionID = TpslException.NO_NETWORK_EXCEPTION, msg = "网络不可用,请检查你的网络设置")
        is RuntimeException -> {
            // Only the wrapped cause is checked here. Network exceptions thrown directly are
            // matched by the branches above.
            when(val cause = this.cause) {
                is SocketException,
                is UnknownHostException,
                is UnknownServiceException,
                is ConnectException -> TpslException(exceptionID = TpslException.NET_EXCEPTION, msg = "网络异常,请稍后再试")
                is SocketTimeoutException -> TpslException(exceptionID = TpslException.SOCKET_TIMEOUT_EXCEPTION, msg = "网络超时,请稍后再试")
                is NoNetworkException -> TpslException(exceptionID = TpslException.NO_NETWORK_EXCEPTION, msg = "网络不可用,请检查你的网络设置")
                else -> TpslException(exceptionID = TpslException.UNKNOWN_EXCEPTION, msg = "双录查询出错,请稍后再试")
            }
        }
        else -> {
            // Here message is the parameter, which shadows Throwable.message, so the error's own
            // text is never used. IOException("disk").handleException("retry") gives
            // UNKNOWN_EXCEPTION with "retry", while handleException(e) always gives the fallback
            // text.
            message?.let { TpslException(exceptionID = TpslException.UNKNOWN_EXCEPTION, msg = it) } ?: TpslException(exceptionID = TpslException.UNKNOWN_EXCEPTION, msg = "双录查询出错,请稍后再试")
        }
    }
}
