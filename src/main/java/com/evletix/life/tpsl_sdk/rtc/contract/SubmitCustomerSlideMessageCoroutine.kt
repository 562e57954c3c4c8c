/*
 * Bundles a slide-message request with its user id, and run() passes both to the presenter's
 * requestSubmitCustomerSlideMessage.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest

/**
 * 推送文档演示权限切换消息; presenter and request stay visible for
 * SubmitCustomerSlideMessageResponseCall.
 */
internal class SubmitCustomerSlideMessageCoroutine(
    internal val presenter: MeetingPresenter,
    internal val request: SubmitMessageRequest,
    private val userId: String
) {

    /**
     * Exceptions are not caught here and reach the coroutine that runs this.
     */
    suspend fun run() {
        presenter.requestSubmitCustomerSlideMessage(request, userId)
    }
}
