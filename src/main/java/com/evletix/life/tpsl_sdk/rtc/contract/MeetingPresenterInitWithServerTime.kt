/*
 * Fetches the server time on the common pool and passes it to the view on success. Otherwise it
 * picks a failure message, and handleException maps any thrown error.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.utils.asyncCommonPool

internal suspend fun MeetingPresenter.initWithServerTime() {
    try {
        val serverTimeDeffer = asyncCommonPool { service.getServerTime().blockingFirst() }
        // Awaiting right after starting the request means the coroutine simply suspends until this
        // single call finishes.
        val serverTimeResponse = serverTimeDeffer.await()

        if (serverTimeResponse.isSuccess() && serverTimeResponse.data != null) {
            view.initSucc(serverTimeResponse.data!!.time)
        } else {
            if (serverTimeResponse.isTokenOverDue()) {
                //TOKEN过期
                view.initFail(context.resources.getString(R.string.re_login_tpsl))
            } else if (serverTimeResponse.isServerBusy()) {
                //服务端异常
                view.initFail(context.resources.getString(R.string.server_busy_tpsl))
            } else {
                // Here the server's own message is used first, with the generic resource text only
                // when that message is null.
                view.initFail(
                        serverTimeResponse.message ?: context.resources.getString(R.string.data_abnormal_tpsl)
                )
            }
        }
    } catch (e: Throwable) {
        view.initFail(handleException(e).message)
    }
}
