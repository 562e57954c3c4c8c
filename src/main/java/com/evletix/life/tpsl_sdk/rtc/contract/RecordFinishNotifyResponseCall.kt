/*
 * Wraps the recordFinishNotify service call and blocks the current thread until the first emitted
 * response arrives.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import okhttp3.RequestBody

internal class RecordFinishNotifyResponseCall(
    private val presenter: MeetingPresenter,
    private val requestBody: RequestBody
) {

    fun invoke() = presenter.service.recordFinishNotify(requestBody).blockingFirst()

}
