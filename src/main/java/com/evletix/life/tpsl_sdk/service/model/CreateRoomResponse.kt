package com.evletix.life.tpsl_sdk.service.model

/**
 * 调用TPSL创建视频录制视频的返回值
 */
data class CreateRoomResponse(
    val needIdentityCheck: Boolean? = null, //是否需要人脸比对
    val userDocSliding: Boolean,
    val roomId: Int,
    val sdkAppId: Int,
    val userId: String,
    val userSign: String,
    val identityCheckSession: String?,
    val checkType: Int, // 人脸核身的类型
    val agentInfo: VerifyAgent,
    val maxUserNum: Int
)
