/*
 * Carries a numeric control command and an optional target user id, which defaults to null.
 */
package com.evletix.life.tpsl_sdk.rtc.message

data class ControlMessageBody(
        val command: Int,
        val userId: String? = null
)
