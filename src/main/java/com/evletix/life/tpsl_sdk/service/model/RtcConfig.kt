/*
 * Carries a single Boolean, on, as the whole RTC configuration.
 */
package com.evletix.life.tpsl_sdk.service.model

data class RtcConfig(
    val on: Boolean
)
