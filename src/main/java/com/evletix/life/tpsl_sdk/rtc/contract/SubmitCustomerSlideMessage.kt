/*
 * Sends a customer slide message through the meeting service and reports the result to the view,
 * always passing the user id along.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * 推送客户幻灯片消息
 *
 * @param request
 * @param userId 用户id
 */
internal suspend fun MeetingPresenter.requestSubmitCustomerSlideMessage(
    request: SubmitMessageRequest,
    userId: String
) {
    try {
        val response = withContextCommonPool {
            meetingService.submitMessage(RequestUtils.createRequest(request))
                    .blockingFirst()
        }
        // A success flag with null data still counts as failure.
        if (response.isSuccess() && response.data != null) {
            view.submitCustomerSlideMessageSucc(response.data!!, userId)
        } else {
            view.submitCustomerSlideMessageFail(response.message ?: "", userId)
        }
    } catch (e: Throwable) {
        // Thrown errors, including any from blockingFirst, reach the fail callback through
        // handleException; unlike the kick sender, no loading indicator is hidden here.
        view.submitCustomerSlideMessageFail(e.handleException().message, userId)
    }
}
