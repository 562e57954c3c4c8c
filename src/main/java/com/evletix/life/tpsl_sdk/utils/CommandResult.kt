package com.evletix.life.tpsl_sdk.utils

/**
 * 指令结果
 * @param result 指令结果
 * @param successMsg 指令执行成功信息
 * @param errorMsg 指令执行失败信息
 */
data class CommandResult(
    var result: Int,
    var successMsg: String = "",
    var errorMsg: String = ""
)
