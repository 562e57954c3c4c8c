/*
 * Requests a user's geo data for a room on the common pool and passes the data items or a failure
 * message to the view.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

internal suspend fun MeetingPresenter.getUserGeo(roomId: Int, userId: String) {
    try {
        val response = withContextCommonPool { requestUserGeo(roomId, userId) }
        if (response.isSuccess() && response.data != null) {
            view.getUserGeoSucc(response.data!!.dataItems)
        } else {
            // A null server message falls back to a fixed default text.
            view.getUserGeoFail(response.message ?: "获取地理位置失败")
        }
    } catch (e: Throwable) {
        view.getUserGeoFail(handleException(e).message)
    }
}
