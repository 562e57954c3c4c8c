package com.evletix.life.tpsl_sdk.service.model

/**
 * 同步客户录音信息
 *  @param source 调用来源
 *  @param comCode 机构代码
 *  @param recordDateTime 录音时间
 *  @param versionNum 版本号
 *  @param deviceId 录音设备id
 */
data class RecordNotifyRequest(
    val source: String,
    val busiNums: String,
    val comCode: String,
    val recordDateTime: String,
    val versionNum: String,
    val deviceId: String,
    val recordMode: String
)
