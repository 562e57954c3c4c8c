/*
 * Describes one ID photo; its name and type may be null, but dataType is required.
 */
package com.evletix.life.tpsl_sdk.service.model

data class UploadIDPicture(
    val picName: String?,  //照片名
    val picType: String?,  //照片类型
    val dataType: String
)
