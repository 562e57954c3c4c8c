package com.evletix.life.tpsl_sdk.service.model

/**
 * The generated toString and equals cover every field, including tmpSecretKey and sessionToken;
 * all values are non-null.
 */
data class UploadInfoResponse(
    val fileName: String,        // 文件名称
    val contNo: String,          // 投保单号/保单号
    val dir: String,             // 存储目录
    val serialNum: String,       // 序列号
    val region: String,          // 存储地域
    val isMove: Boolean,         // 是否移动
    val bucket: String,          // 存储空间名称
    val path: String,            // 存储路径
    val tmpSecretId: String,     // 临时密钥id
    val tmpSecretKey: String,    // 临时密钥key
    val sessionToken: String,    // 令牌
    val expiredTime: Long,       // 过期时间
    val startTime: Long          // 开始时间
)
