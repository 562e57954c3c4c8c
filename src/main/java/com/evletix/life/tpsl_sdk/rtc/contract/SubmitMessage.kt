/*
 * Pushes a general message through the meeting service, forwards the response data or an error
 * message to the view, then hides loading.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * 推送消息
 *
 * @param request
 */
internal suspend fun MeetingPresenter.submitMessage(
    request: SubmitMessageRequest
) {
    try {
        val response = withContextCommonPool {
            meetingService.submitMessage(RequestUtils.createRequest(request))
                    .blockingFirst()
        }
        // submitMessageSucc needs both a success flag and non-null data; anything else goes to the
        // fail callback, with a default failure text when the message is null.
        if (response.isSuccess() && response.data != null) {
            view.submitMessageSucc(response.data!!)
        } else {
            view.submitMessageFail(response.message ?: "推送消息失败")
        }
    } catch (e: Throwable) {
        view.submitMessageFail(e.handleException().message)
    } finally {
        view.hideLoading()
    }
}
