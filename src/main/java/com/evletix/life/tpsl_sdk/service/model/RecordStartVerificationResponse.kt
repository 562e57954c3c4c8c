/*
 * Says whether recording may start, with an optional reason and optional identity checks.
 */
package com.evletix.life.tpsl_sdk.service.model

import java.util.ArrayList

data class RecordStartVerificationResponse(
    val recordable: Boolean,
    val reason: String?,
    val identityChecks: ArrayList<IdentityVerificationItem>?
)
