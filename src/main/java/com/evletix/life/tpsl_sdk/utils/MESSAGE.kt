/*
 * Integer message codes fall into two groups, download codes 512–514 and speech or video codes
 * 256–261, and no two share a value.
 */
package com.evletix.life.tpsl_sdk.utils

object MESSAGE {

    const val DOWNLOAD_START = 512
    const val DOWNLOAD_FINISH = 513
    const val DOWNLOAD_FAIL = 514

    const val SPEECH_FINISHED = 256
    const val VIDEO_EXCEPTION = 257
    const val VIDEO_PREPARED = 258
    const val SPEECH_ERROR = 259
    const val VIDEO_CHECK_SUCC = 260
    const val VIDEO_CHECK_FAIL = 261
}
