/*
 * Carries the result of an SMS code check as one pass flag.
 */
package com.evletix.life.tpsl_sdk.service.model

data class VerifySMSResponse(
    val pass: Boolean
)
