/*
 * Speech speeds are kept as strings, so compare them by string equality.
 */
package com.evletix.life.tpsl_sdk.utils

object LocalSpeechSpeed {
    const val SPEECH_SELF = "-1"
    const val HIGH_SPEED = "85"
    const val MEDIUM_SPEED = "70"
}
