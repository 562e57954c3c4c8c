package com.evletix.life.tpsl_sdk.service.model

/**
 * Every field is a required non-null String, including recordDateTime.
 */
data class UploadNotifyRequest(
    val source: String,        // 渠道码
    val contNo: String,        // 投保单号/保单号
    val comCode: String,       // 录制机构
    val recordDateTime: String, // 录制时间
    val versionNum: String,    // 录制版本号
    val deviceId: String       // 录制设备号
)
