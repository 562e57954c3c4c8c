package com.evletix.life.tpsl_sdk.service.model

/**
 * 短信验证码验证请求对象
 * 用于短信验证码验证流程中传输所需的业务数据
 * @param code 发送过程中得到code
 * @param requestId 发送过程中得到requestId
 * @param person 短信验证的信息
 * @param latitude 纬度
 * @param longitude 经度
 */
data class VerifySMSRequest(
    val code: String,
    val requestId: String,
    val person: VerifyAgent,
    val latitude: Double?,
    val longitude: Double?
)
