/*
 * Holds a server time value kept as a string, not parsed into a date.
 */
package com.evletix.life.tpsl_sdk.service.model

data class ServerTime(
    val time: String,
)
