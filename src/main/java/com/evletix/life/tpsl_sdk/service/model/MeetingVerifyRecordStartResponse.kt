/*
 * Reply holding a recordable flag, with reason and identityChecks allowed to be null.
 */
package com.evletix.life.tpsl_sdk.service.model

data class MeetingVerifyRecordStartResponse(
    val recordable: Boolean,
    val reason: String?,
    val identityChecks: ArrayList<IdentityVerificationItem>?,
)
