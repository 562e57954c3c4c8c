/*
 * Fetches the identity-check result for a room off the caller's thread, then reports either the
 * pass details or a failure message to the view.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

suspend fun MeetingPresenter.requestVerifyIdentityCheck(roomId: Int) {

    // A thrown exception is printed and reported to the view as a failure.
    try {
        val response = withContextCommonPool {
            verifyIdentityCheckResponse(roomId)
        }

        // A pass needs all three: a successful response, non-null data and a true pass flag.
        // Anything else reports the server message or the fixed fallback text.
        if (response.isSuccess && response.data != null && response!!.data!!.pass) {
            view.verifyIdentityCheckSucc(response.data!!.details)

        } else {
            view.verifyIdentityCheckFail(response!!.message ?: "查询核身结果失败")
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
        view.verifyIdentityCheckFail(ex.message ?: "查询核身结果失败")
    }
}
