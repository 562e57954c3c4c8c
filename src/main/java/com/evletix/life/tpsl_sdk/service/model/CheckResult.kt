/*
 * Holds a policy's video quality-check outcome: status flag and description, nullable thumbnail
 * and video URLs, and its CheckPoint list.
 */
package com.evletix.life.tpsl_sdk.service.model

data class CheckResult(
        /**保单号*/
        val contNo: String,
        /**影像质检状态标识*/
        val stateFlag: String,
        /**状态描述*/
        val stateDesc: String,
        /**视频缩略图地址*/
        val thumbnailUrl: String?,
        /**视频地址*/
        val videoUrl: String?,
        val qcPoint: ArrayList<CheckPoint>
)
