package com.evletix.life.tpsl_sdk.service.model

/**
 * 封面参数
 * @property on 是否开启，必填
 * @property detectQualityLowLimit 质检阈值，必填
 */
data class TitleParams(
    val on: Boolean,
    val detectQualityLowLimit: Int
)
