package com.evletix.life.tpsl_sdk.service.model

/**
 * 封面识别参数
 * @property expectedTitle 期望封面
 * @property riskName 险种名称
 */
data class TitleRecogItem(
    val riskName: String,
    val expectedTitle: String
)
