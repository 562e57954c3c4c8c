/*
 * String codes for configuration items. Matching in parseConfigValue is exact and case-sensitive,
 * so VoiceBroadcast differs from its uppercase siblings.
 */
package com.evletix.life.tpsl_sdk.utils

object ConfigCode {
    const val MULTIINONE = "MULTIINONE"
    const val RCCONTROL = "RCCONTROL"
    const val VOICEBROADCAST = "VoiceBroadcast"
    const val WATERMARK = "WATERMARK"
    const val AICHECK = "AICHECK"
    const val DOCSHOW = "DOCSHOW"
    const val FORCEREAD = "FORCEREAD"
    const val RTC = "RTC"
    const val VIDEOCHECK = "VIDEOCHECK"
    const val RECORD = "RECORD"
}
