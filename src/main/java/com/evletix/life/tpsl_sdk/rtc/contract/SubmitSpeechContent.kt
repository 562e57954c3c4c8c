/*
 * Submits speech content through meetingService and reports the result to the presenter's view. A
 * response counts as success only if it is successful and carries data. A failed response or a
 * thrown error goes to the same fail callback.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.SpeechContentRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

suspend fun MeetingPresenter.requestSubmitSpeechContent(request: SpeechContentRequest) {
    try {
        val response = withContextCommonPool {
            meetingService.submitSpeechContent(RequestUtils.createRequest(request)).blockingFirst()
        }
        // A successful response with null data is still reported as a failure, using the server
        // message or the fixed fallback text.
        if (response.isSuccess && response.data != null) {
            view.submitSpeechContentSucc()
        } else {
            view.submitSpeechContentFail(response.message ?: "推送话术消息失败")
        }
    } catch (t: Throwable) {
        view.submitSpeechContentFail(t.handleException().message)
    } finally {
        // This runs after success, failure and exceptions alike, so the loading indicator is
        // hidden every time.
        view.hideLoading()
    }
}
