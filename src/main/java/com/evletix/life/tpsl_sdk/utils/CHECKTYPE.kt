package com.evletix.life.tpsl_sdk.utils

/**
 * 查询AI检测结果时查询操作的类型
 */
object CHECKTYPE {
    //不检查
    const val NO_CHECK = 0
    //查询人脸检测结果
    const val FACE = 1
    //查询语音检测结果
    const val SPEECH = 2
    //查询名称检测结果
    const val TITLE = 3
    //查询ID检测结果
    const val ID = 4
    //自动推进
    const val AUTO_JUMP = 5
}
