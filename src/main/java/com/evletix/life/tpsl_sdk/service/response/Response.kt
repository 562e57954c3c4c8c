/*
 * Wraps a server reply as an integer code, an optional message and an optional typed payload, with
 * checks that classify the code.
 */
package com.evletix.life.tpsl_sdk.service.response

data class Response<T>(
    val code: Int,
    val message:String? = null,
    val data: T? = null
){
    fun isSuccess() = code == 0

    fun isTokenOverDue() = code == 10006

    fun isServerBusy() = code == 11

    // Most callers read these three as properties.
    val isSuccess: Boolean @JvmName("successProperty") get() = isSuccess()
    val isTokenOverDue: Boolean @JvmName("tokenOverDueProperty") get() = isTokenOverDue()
    val isServerBusy: Boolean @JvmName("serverBusyProperty") get() = isServerBusy()
}
