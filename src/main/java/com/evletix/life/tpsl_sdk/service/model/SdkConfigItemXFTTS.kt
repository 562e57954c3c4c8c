/*
 * Wraps a single speech app id string, speechAppid, and nothing else.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SdkConfigItemXFTTS(
    val speechAppid: String
)
