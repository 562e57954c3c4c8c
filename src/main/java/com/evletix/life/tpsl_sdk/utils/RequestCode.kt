/*
 * Holds a single integer request code, 256, for face-verification recording.
 */
package com.evletix.life.tpsl_sdk.utils

object RequestCode {
    //人脸验证录制
    const val FACE_VERIFY_RECORD = 256
}
