/*
 * Groups the SDK start-up values; the last two fields default to null.
 */
package com.evletix.life.tpsl_sdk.login

data class TPSLInitConfig(
    val source: String, val baseUrl: String,
    val authCode: String, val outerDataSource: String,
    val busiNums: String? = null, val recordStatus: String? = null
)
