/*
 * Pairs two Boolean flags that set how a signing result is delivered.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SignOnReplay(
    val local: Boolean, //是否后台返回签名影像
    val rtc: Boolean //是否实时返回
)
