/*
 * Sends a trial-finish notice through service and passes the outcome to the view. A failed
 * response is matched to a localized message from the resources, and a thrown error is reported
 * through the same fail callback.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.TrialNotifyRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

suspend fun MeetingPresenter.requestTrialFinishNotify(request: TrialNotifyRequest) {
    try {
        val realRequest = RequestUtils.createRequest(request)
        val response = withContextCommonPool {
            service.trialFinishNotify(realRequest).blockingFirst()
        }

        when {
            response.isSuccess -> view.trialFinishNotifySucc()
            response.isTokenOverDue ->
                view.trialFinishNotifyFail(context.resources.getString(R.string.re_login_tpsl))
            response.isServerBusy ->
                view.trialFinishNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
            else -> view.trialFinishNotifyFail(context.resources.getString(R.string.data_abnormal_tpsl))
        }

    } catch (throwable: Throwable) {
        // The error is first mapped by handleException, so the view gets its message and not the
        // raw throwable.
        view.trialFinishNotifyFail(throwable.handleException().message)
    }
}
