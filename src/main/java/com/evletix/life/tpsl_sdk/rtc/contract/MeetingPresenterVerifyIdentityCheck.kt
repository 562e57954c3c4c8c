package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

suspend fun MeetingPresenter.requestVerifyIdentityCheck(roomId: Int) {

    // A thrown exception is only printed, so the view then gets neither callback.
    try {
        val response = withContextCommonPool {
            verifyIdentityCheckResponse(roomId)
        }

        if (response.isSuccess && response.data != null && response!!.data!!.pass) {
            view.verifyIdentityCheckSucc(response.data!!.details)

        } else {
            // Falls back to fixed text when the response carries no message.
            view.verifyIdentityCheckFail(response!!.message ?: "查询核身结果失败")
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}
