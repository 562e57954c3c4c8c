package com.evletix.life.tpsl_sdk.utils

/**
 * 文档类型
 */
object DocType {
    /** pdf单证文件，PDF */
    const val PDF = "PDF"
    /** html单证文件，HTML */
    const val HTML = "HTML"
}
