/*
 * Holds everything reported once an upload finishes: the policy and channel identifiers, the
 * video, the ID photos, the key-step screenshots and the device details. Only zipUrl and serialNum
 * are var, so they can be reassigned after construction.
 */
package com.evletix.life.tpsl_sdk.service.model

/**
 * As a data class, its equality and copy() cover every property, and the ArrayList properties are
 * compared by their contents.
 */
data class UploadFinishNotifyRequest (
    val source: String,  //视频发起来源
    val contNo: String,  //投保单号
    val comCode: String,  //渠道编码
    val riskTypes: String,  //险种类别编码
    val scanDateTime: String?,
    val videoInfo: UploadVideo,  //视频信息
    val certiPictures: ArrayList<UploadIDPicture>,  //证件照片信息
    val videoSteps: ArrayList<UploadFinishNotifyPicture>,  //关键动作截图信息
    var zipUrl: String,  //上传生成zip包的地址
    val versionNum: String,  //APP版本
    var serialNum: String,  //质检单号
    val eqInfor: String,  //设备信息
    val aiCheckInfo: UploadAICheck?,  //AI质检信息
    val identityChecks: ArrayList<IdentityVerificationItem>?,  //身份核验信息
    val recordLocations: ArrayList<GeoLocation>?,
    val signedDocs: ArrayList<SignedDocs>?
)
