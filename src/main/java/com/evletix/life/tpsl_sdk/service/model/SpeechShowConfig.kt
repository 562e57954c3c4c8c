/*
 * Wraps a single Boolean setting named on, with no other fields.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SpeechShowConfig(
    val on: Boolean,
)
