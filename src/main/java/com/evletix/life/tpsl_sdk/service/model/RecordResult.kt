package com.evletix.life.tpsl_sdk.service.model

import java.util.ArrayList

/**
 * 录制结果，含视频及图片信息。
 */
data class RecordResult(
    /** 来源 */
    val source: String,
    /** 合同号 */
    var contNo: String,
    /** 机构代码 */
    val comCode: String,
    /** 险种 */
    val riskTypes: String,
    /** 扫描日期时间 */
    val scanDateTime: String?,
    /** 视频信息 */
    val video: UploadVideo,
    /** 身份证照片 */
    val idPictures: ArrayList<UploadIDPicture>,
    /** 截图图片 */
    val pictures: ArrayList<UploadPicture>?,
    /** 截图图片（分组） */
    val newPictures: ArrayList<ArrayList<UploadPicture>>,
    /** 视频压缩包 URL */
    var zipUrl: String,
    /** 版本号 */
    val versionNum: String,
    /** 流水号 */
    var serialNum: String,
    /** 设备信息 */
    val eqInfor: String,
    /** AI 检查结果 */
    val aiCheck: UploadAICheck?,
    /** 身份核验结果 */
    val identityChecks: ArrayList<IdentityVerificationItem>?,
    /** 录制位置集合 */
    val recordLocations: ArrayList<GeoLocation>?,
    /** 已签署文档 */
    val docs: ArrayList<SignedDocs>?,
    /** 是否自行朗读 */
    val isSelfRead: Boolean,
    /** 是否电子签名 */
    val isElectronicSign: Boolean
)
