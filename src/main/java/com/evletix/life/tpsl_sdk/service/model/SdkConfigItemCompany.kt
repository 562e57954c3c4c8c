/*
 * Wraps a single company code string, comCode, and nothing else.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SdkConfigItemCompany(
    val comCode: String
)
