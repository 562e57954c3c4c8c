package com.evletix.life.tpsl_sdk.utils

/**
 * Mode codes are strings and are declared out of numeric order. Compare them as strings.
 */
object RecordMode {
    //人脸和电子签名
    const val SELF_ELEC = "2"

    //仅人脸
    const val SELF_PAPER = "1"

    //音视频
    const val SELF_RTC = "5"

    //纸质话术和电子签名
    const val SPEECH_ELEC = "4"

    //纸质语音话术
    const val SPEECH_PAPER = "3"

    //视频通话
    const val SPEECH_RTC = "6"
}
