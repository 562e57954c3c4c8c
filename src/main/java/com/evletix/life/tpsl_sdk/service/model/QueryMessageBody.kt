/*
 * Generic message envelope whose msgBody type T is chosen by the user; token defaults to null when
 * omitted.
 */
package com.evletix.life.tpsl_sdk.service.model

data class QueryMessageBody<T>(val from: String, val to: String, val roomId: Int, val msgId: Int, val msgType: String,
                               val msgBody: T, val token: String? = null)
