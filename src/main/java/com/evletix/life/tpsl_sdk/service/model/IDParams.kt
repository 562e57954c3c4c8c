/*
 * Switches second-generation ID card recognition on or off and sets its decode check level.
 */
package com.evletix.life.tpsl_sdk.service.model

data class IDParams(
    val on: Boolean, //是否启用二代证识别
    val detectQualityLowLimit: Int //二代证解码校验规则等级
)
