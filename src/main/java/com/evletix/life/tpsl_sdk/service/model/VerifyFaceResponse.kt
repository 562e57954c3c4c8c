package com.evletix.life.tpsl_sdk.service.model

/**
 * 人脸识别核验响应对象
 * 用于表示核验流程结束后的结果
 * @param pass 是否核验成功
 */
data class VerifyFaceResponse(
    val pass: Boolean
)
