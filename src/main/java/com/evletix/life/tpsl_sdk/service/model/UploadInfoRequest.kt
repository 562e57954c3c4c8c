/*
 * Carries the file name, policy, device, version and channel for an upload request; uploadTimes is
 * null when it is omitted.
 */
package com.evletix.life.tpsl_sdk.service.model

data class UploadInfoRequest(
    val fileName: String,  //文件名称
    val contNo: String,  //投保单号
    val eqInfor: String,  //设备信息
    val versionNum: String,  //APP版本
    val comCode: String,  //渠道编号
    val uploadTimes: String? = null

)
