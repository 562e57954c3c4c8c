/*
 * Holds one boolean switch, shaped like SingleConfig but a separate type.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SpeechParams(
    val on: Boolean
)
