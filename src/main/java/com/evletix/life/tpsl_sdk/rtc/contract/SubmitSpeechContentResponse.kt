/*
 * Submits speech content through the meeting service and hands the first response straight back,
 * leaving success checks and error handling to the caller.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * 提交话术内容
 *
 * @param request
 */
internal suspend fun MeetingPresenter.submitSpeechContent(
    request: SubmitMessageRequest
) = withContextCommonPool {
    meetingService.submitSpeechContent(RequestUtils.createRequest(request))
            .blockingFirst()
}
