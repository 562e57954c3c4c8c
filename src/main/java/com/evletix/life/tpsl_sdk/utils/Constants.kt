package com.evletix.life.tpsl_sdk.utils

/**
 * These are compile-time constants inlined at each use, so changing one needs its callers rebuilt.
 */
object Constants {
    //系统：操作系统
    const val SYSTEM = "Android"

    //版本号
    const val VERSION_NUM = "4.2.0"

    //存放临时生成的图片所用的文件夹名称
    const val TEMP_PICS = "tmpPicture"

    //日志文件
    const val LOG_FILES = "logFiles"

    //PDF文件
    const val PDF_FILES = "pdfFiles"

    // 人脸 文件夹
    const val FACE_VERIFY = "faceVerify"

    //音频文件
    const val AUDIO_FILES = "audioFiles"

}
