/*
 * Starts the server-time and local-geo requests together on the common pool and waits for both.
 * The view's success callback runs only when both succeed with data. Otherwise a failure message
 * is chosen from string resources, and any thrown error is mapped through handleException.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.UserLocationRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.asyncCommonPool

internal suspend fun MeetingPresenter.initWithLocation(userLocation: UserLocationRequest) {
    try {
        // Both async blocks are started before either is awaited, so the two blocking calls can
        // run at the same time.
        val serverTimeDeffer = asyncCommonPool { service.getServerTime().blockingFirst() }
        val locationDeffer = asyncCommonPool {
            meetingService.getLocalGeo(RequestUtils.createRequest(userLocation)).blockingFirst()
        }

        val serverTimeResponse = serverTimeDeffer.await()
        val localGeoResponse = locationDeffer.await()

        if (serverTimeResponse.isSuccess() && serverTimeResponse.data != null &&
            localGeoResponse.isSuccess() && localGeoResponse.data != null
        ) {
            view.initSucc(serverTimeResponse.data!!.time, localGeoResponse.data!!)
        } else {
            // Token expiry in either response takes priority over server busy, which takes
            // priority over the generic data error.
            if (serverTimeResponse.isTokenOverDue() || localGeoResponse.isTokenOverDue()) {
                //TOKEN过期
                view.initFail(context.resources.getString(R.string.re_login_tpsl))
            } else if (serverTimeResponse.isServerBusy() || localGeoResponse.isServerBusy()) {
                //服务端异常
                view.initFail(context.resources.getString(R.string.server_busy_tpsl))
            } else {
                view.initFail(context.resources.getString(R.string.data_abnormal_tpsl))
            }
        }
    } catch (e: Throwable) {
        view.initFail(handleException(e).message)
    }
}
