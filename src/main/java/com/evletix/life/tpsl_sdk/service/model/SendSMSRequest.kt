/*
 * Pairs a request id with the VerifyAgent person for an SMS send request.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SendSMSRequest (
    val requestId : String,
    val person: VerifyAgent,
)
