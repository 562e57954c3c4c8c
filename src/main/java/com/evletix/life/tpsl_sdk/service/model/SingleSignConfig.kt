/*
 * Carries two independent boolean flags, local and rtc, as one immutable value.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SingleSignConfig(
    val local: Boolean,
    val rtc: Boolean
)
