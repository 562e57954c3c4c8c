/*
 * Holds one identity check's result and certificate data; idType and idNo are mutable and default
 * to null.
 */
package com.evletix.life.tpsl_sdk.service.model

data class IdentityVerificationItem (
    val checkResult: String,
    val checkType: Int,
    var certiCode: String,
    var certiType: Int,
    val name: String,
    var idType: Int? = null,
    var idNo: String? = null
)
