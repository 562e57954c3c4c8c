/*
 * Bridges a face and SMS verification screen to the MeetingService API. Each call starts a
 * coroutine with launchUI tied to the presenter's job, runs the blocking service request inside
 * withContextCommonPool, then reports back to the view with a success callback or a failure
 * message. A failure comes either from a response that does not pass, which falls back to a fixed
 * message when the server sends none, or from a thrown error turned into a message by
 * handleException.
 */
package com.evletix.life.tpsl_sdk.faceverify.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.MeetingService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class FaceVerifyPresenter(private val context: Context) : BasePresenterImpl<IFaceVerifyView>(),
    IFaceVerifyPresenter {

    private val service = ServiceManager.instance.createService(MeetingService::class.java)

    override fun verifyFace(
        sessionId: String, userInfo: String, filePath: String,
        latitude: Double?, longitude: Double?
    ) {
        // The request time is sent as the current epoch milliseconds in text, and the recorded
        // file goes up as a multipart part keyed "video".
        launchUI(job) {
            try {
                withContextCommonPool {
                    service.verifyFace(
                        sessionId, System.currentTimeMillis().toString(), userInfo,
                        latitude, longitude, RequestUtils.createFileMultipartRequest(null, mapOf("video" to filePath))
                    ).blockingFirst()
                }.let { response ->
                    if (response.isSuccess() && response.data != null && response.data.pass) {
                        // Passing needs a success status, non-null data and data.pass, so a
                        // successful status with pass false still reports failure.
                        view.verifyFaceSucc()
                    } else {
                        view.verifyFaceFail(response.message ?: "人脸验证失败")
                    }
                }
            } catch (e: Throwable) {
                view.verifyFaceFail(e.handleException().message)
            }
        }
    }

    override fun sendSMS(sessionId: String, request: SendSMSRequest, isResend: Boolean) {
        // A resend skips the loading indicator, yet the finally block still calls hideLoading for
        // every outcome.
        if (!isResend) view.showLoading("加载中")
        launchUI(job) {
            try {
                withContextCommonPool {
                    service.sendSMS(sessionId, RequestUtils.createRequest(request)).blockingFirst()
                }.let { response ->
                    if (response.isSuccess()) {
                        view.sendSMSSucc()
                    } else {
                        view.sendSMSFail(response.message ?: "发送验证码失败，请稍后重试")
                    }
                }
            } catch (e: Throwable) {
                view.sendSMSFail(e.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }

    override fun verifySMS(sessionId: String, request: VerifySMSRequest) {
        launchUI(job) {
            try {
                withContextCommonPool {
                    service.verifySMS(sessionId, RequestUtils.createRequest(request)).blockingFirst()
                }.let { response ->
                    if (response.isSuccess() && response.data != null && response.data.pass) {
                        // Unlike sendSMS, no loading indicator is shown here, and the passing data
                        // object is handed to the view.
                        view.verifySMSSucc(response.data)
                    } else {
                        view.verifySMSFail(response.message ?: "验证码输入错误")
                    }
                }
            } catch (e: Throwable) {
                view.verifySMSFail(e.handleException().message)
            }
        }
    }
}
