/*
 * Holds five nullable String fields, country through town, and any of them may be absent.
 */
package com.evletix.life.tpsl_sdk.service.model

data class AdInfo(
    val country: String?,
    val province: String?,
    val city: String?,
    val district: String?,
    val town: String?
)
