/*
 * Notifies the server that recording has finished and reports the outcome to the meeting view. The
 * request body is built on the caller's context, and only the blocking network call runs in the
 * common pool. The loading indicator is hidden before any success or failure callback, including
 * when something throws.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

internal class RecordFinishNotifyCoroutine(
    private val presenter: MeetingPresenter,
    private val request: RecordNotifyRequest
) {

    suspend fun run() {
        try {
            // The request body is built on the calling context, only the network call runs in the pool
            val requestBody = RequestUtils.createRequest(request)
            val response = withContextCommonPool {
                RecordFinishNotifyResponseCall(presenter, requestBody).invoke()
            }
            presenter.view.hideLoading()
            // The branches are checked in order. Success with data comes first. Server-busy and
            // token-expiry then map to fixed resource strings. Any other response uses the
            // server's message, or a data-abnormal text when that message is null.
            when {
                response.isSuccess() && response.data != null -> {
                    presenter.view.recordFinishNotifySucc(response.data!!.contNo)
                }
                response.isServerBusy() -> {
                    presenter.view.recordFinishNotifyFail(presenter.context.resources.getString(R.string.server_busy_tpsl))
                }
                response.isTokenOverDue() -> {
                    presenter.view.recordFinishNotifyFail(presenter.context.resources.getString(R.string.re_login_tpsl))
                }
                else -> {
                    presenter.view.recordFinishNotifyFail(response.message
                        ?: presenter.context.resources.getString(R.string.data_abnormal_tpsl))
                }
            }
        } catch (throwable: Throwable) {
            // A throwable from building the body or from the blocking call lands here.
            // handleException turns it into the text shown to the view.
            presenter.view.hideLoading()
            presenter.view.recordFinishNotifyFail(handleException(throwable).message)
        }
    }

}
