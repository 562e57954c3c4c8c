package com.evletix.life.tpsl_sdk.service.model

/**
 * 扫描件信息
 * @property pageNum 页码
 * @property tiffUrl 扫描件地址
 */
data class Tiff(
    val pageNum: Int,
    val tiffUrl: String
)
