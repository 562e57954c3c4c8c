package com.evletix.life.tpsl_sdk.service.model

import java.util.ArrayList

/**
 * 开始录制核验请求。
 */
data class RecordStartVerificationRequest(
    /** 来源 */
    val source: String,
    /** 机构代码 */
    val comCode: String,
    /** 版本号 */
    val versionNum: String,
    /** 设备唯一标识 */
    val deviceId: String,
    /** 业务号 */
    val busiNums: String,
    /** 录制模式 */
    val recordMode: String,
    /** 录制位置集合 */
    val geoLocations: ArrayList<GeoLocation>?
)
