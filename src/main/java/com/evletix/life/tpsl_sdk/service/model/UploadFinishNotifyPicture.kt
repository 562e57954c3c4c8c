package com.evletix.life.tpsl_sdk.service.model

/**
 * UploadFinishNotifyPicture
 */
data class UploadFinishNotifyPicture(val picName : String?, //图片名称
                               val stepName: String?, //节点名称
                               val picType: String?,
                               val pointId : String?, //坐标点信息
                               val busiType: String, //业务类型
                               val timeNode: Int?,   //时间点
                               val pointAiCheck: String?, // 关键点AI检测结果
                               val pointAiCheckDesc: String?, // 关键点AI检测结果描述
                               val pointStartTime: Int?,  // 关键点起始时间
                               val pointEndTime: Int?,    // 关键点结束时间
                               val pointAiCheckTime: Int? ,// 关键点AI检测时间
                               val pointTalkEndTime: Int?    // 关键点话术结束时间
    ) {}
