/*
 * Wraps the SMS request with RequestUtils.createRequest and sends it with the session id, blocking
 * for the first emitted response.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils

fun PolicyDetailPresenter.sendSmsResponse(sessionId: String, request: SendSMSRequest) =
        remoteService.sendSMS(
            sessionId,
            RequestUtils.createRequest(request)).blockingFirst()
