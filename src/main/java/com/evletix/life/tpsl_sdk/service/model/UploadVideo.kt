package com.evletix.life.tpsl_sdk.service.model

/**
 * @description: 上传视频bean
 **/
data class UploadVideo(
    var videoNo: String,
    val beginTime: String,
    val timeLength: Int,
    val videoName: String,
    val videoType: String,
    val storageType: String,
    val url: String
)
