package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * Sends an SMS request through the blocking helper and reports the result to the view, hiding the
 * loading indicator on every path.
 */
suspend fun PolicyDetailPresenter.sendSmsCoroutine(sessionId: String, request: SendSMSRequest) {
    try {
        val response = withContextCommonPool {
            sendSmsResponse(sessionId, request)
        }
        // Only isSuccess is checked here, so server-busy and token-overdue responses fall to the
        // message-based failure with a fixed fallback text.
        if (response.isSuccess) {
            view.sendSMSSucc()
        } else {
            view.sendSMSFail(response.message ?: "发送验证码失败，请稍后重试")
        }
    } catch (e: Throwable) {
        view.sendSMSFail(handleException(e).message)
    } finally {
        view.hideLoading()
    }
}
