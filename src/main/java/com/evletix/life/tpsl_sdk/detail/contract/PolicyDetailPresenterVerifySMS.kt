/*
 * Sends an SMS-verification request through remoteService inside withContextCommonPool and waits
 * for the first emitted response. It then reports the outcome to the presenter's view. Any
 * exception thrown on the way goes through handleException into the same failure callback.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

suspend fun PolicyDetailPresenter.verifySMSCoroutine(sessionId: String, request: VerifySMSRequest) {
    try {
        val resp = withContextCommonPool {
            remoteService.verifySMS(sessionId, RequestUtils.createRequest(request))
                    .blockingFirst()
        }
        // Success needs all three: a success flag, non-null data, and data.pass. Otherwise the
        // server message goes to verifySMSFail, or the fixed fallback text when the message is
        // null.
        if (resp.isSuccess && resp.data != null && resp.data.pass) {
            view.verifySMSSucc(resp.data)
        } else {
            view.verifySMSFail(resp.message ?: "验证码输入错误")
        }
    } catch (throwable: Throwable) {
        view.verifySMSFail(throwable.handleException().message)
    }

}
