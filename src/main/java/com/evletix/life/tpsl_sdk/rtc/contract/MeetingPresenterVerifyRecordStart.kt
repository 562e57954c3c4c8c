/*
 * Asks the meeting service to start a recording check and tells the view whether recording may
 * begin.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.MeetingVerifyRecordStartRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * 开始录制验证
 */
 suspend fun MeetingPresenter.requestVerifyRecordStart(request: MeetingVerifyRecordStartRequest) {

    try {

        val response = withContextCommonPool {
            // The request is wrapped by RequestUtils first. blockingFirst waits for the first
            // emitted response, so the call runs inside withContextCommonPool.
            meetingService.verifyRecordStart(RequestUtils.createRequest(request)).blockingFirst()
        }
        if (response.isSuccess && response.data?.recordable == true) {
            view.verifyRecordStartSucc(response.data!!)

        } else {
            // A refusal reports the server's reason. Missing data or a missing reason falls back
            // to fixed text.
            view.verifyRecordStartFail(response.data?.reason ?: "开始录制失败")
        }
    } catch (ex: Throwable) {
        // Any Throwable, including one from blockingFirst, becomes the failure message through
        // handleException.
        view.verifyRecordStartFail(ex.handleException().message)
    }

}
