/*
 * Submits the coroutine's request through meetingService.submitMessage, taking presenter and
 * request from the given coroutine and blocking until the first response.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.utils.RequestUtils

internal class SubmitCustomerSlideMessageResponseCall(private val coroutine: SubmitCustomerSlideMessageCoroutine) {

    fun invoke() = coroutine.presenter.meetingService.submitMessage(RequestUtils.createRequest(coroutine.request)).blockingFirst()

}
