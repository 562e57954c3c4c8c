package com.evletix.life.tpsl_sdk.service.model

/**
 * @description: 上传图片bean
 **/
data class UploadPicture(
    val picName: String?,
    //步骤名
    val stepName: String?,
    //图片类型
    val picType: String?,
    //图片节点名
    val pointId: String?,
    //业务类型
    val busiType: String,
    //公共参数耗时
    val timeNode: Int?,
    //识别结果
    val pointAiCheck: String?,
    //识别结果描述
    val pointAiCheckDesc: String?,
    //节点开始时间
    val pointStartTime: Int?,
    //节点结束时间
    val pointEndTime: Int?,
    //ai识别时间
    val pointAiCheckTime: Int?,
    //说话节点结束时间
    val pointTalkEndTime: Int?,

    //============电子视频签名================
    var docSignResult: Boolean? = null,
    var docSignNeed: Boolean? = null,
    var docSignFailReason: String? = null
)
