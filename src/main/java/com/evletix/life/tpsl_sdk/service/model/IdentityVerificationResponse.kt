/*
 * Reports whether verification passed, with a per-check details list that may be null.
 */
package com.evletix.life.tpsl_sdk.service.model

data class IdentityVerificationResponse (
    val pass: Boolean,
    val details: ArrayList<IdentityVerificationItem>?
)
