/*
 * Pairs a busiNums string with a deviceId string, both required and immutable.
 */
package com.evletix.life.tpsl_sdk.service.model

data class LocalVerifySessionRequest(
    val busiNums: String,
    val deviceId: String
)
