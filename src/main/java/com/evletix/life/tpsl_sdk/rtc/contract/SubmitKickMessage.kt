/*
 * Sends a kick-out-of-room message through the meeting service and reports success with the user
 * id, or failure without it, to the view.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * 推送踢出房间消息
 *
 * @param request
 * @param userId 用户id
 */
internal suspend fun MeetingPresenter.requestSubmitKickMessage(
    request: SubmitMessageRequest,
    userId: String
) {
    try {
        val response = withContextCommonPool {
            meetingService.submitMessage(RequestUtils.createRequest(request))
                    .blockingFirst()
        }
        if (response.isSuccess() && response.data != null) {
            view.submitKickMessageSucc(response.data!!, userId)
        } else {
            // A missing server message falls back to a fixed kick-failure text.
            view.submitKickMessageFail(response.message ?: "踢出房间失败")
        }
    } catch (e: Throwable) {
        view.submitKickMessageFail(e.handleException().message)
    } finally {
        // The finally block calls hideLoading whether the call succeeds, fails or throws.
        view.hideLoading()
    }
}
