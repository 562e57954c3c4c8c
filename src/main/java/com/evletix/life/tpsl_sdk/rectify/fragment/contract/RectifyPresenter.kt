/*
 * Runs the network calls of the rectify flow (room creation, SMS send, SMS check and
 * verification-session fetch) and reports each outcome to the view through a matching success or
 * fail callback. Each call starts a coroutine on the base class's job with launchUI. It runs the
 * blocking Rx request inside withContextCommonPool and then calls the view with the result. Any
 * thrown error is turned by handleException into a message for the fail callback. Only
 * getVerifySession uses RecordService; the other three calls go through MeetingService.
 */
package com.evletix.life.tpsl_sdk.rectify.fragment.contract

import android.content.Context
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.MeetingService
import com.evletix.life.tpsl_sdk.service.RecordService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.CreateRoomRequest
import com.evletix.life.tpsl_sdk.service.model.LocalVerifySessionRequest
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class RectifyPresenter(private val context: Context) : BasePresenterImpl<IRectifyView>(), IRectifyPresenter {

    private val service: RecordService =
        ServiceManager.instance.createService(RecordService::class.java)

    private val remoteService: MeetingService =
        ServiceManager.instance.createService(MeetingService::class.java)

    override fun createRoom(request: CreateRoomRequest) {
        launchUI(job) {
            try {
                // blockingFirst waits for the first emitted response on the pool thread. An error
                // emitted by the stream is rethrown here and lands in the catch below.
                val response = withContextCommonPool {
                    remoteService
                        .createRoom(RequestUtils.createRequest(request))
                        .blockingFirst()
                }
                // A success response with null data is still treated as a failure and goes through
                // the error mapping.
                if (response.isSuccess() && response.data != null) {
                    view.createRoomSucc(response.data)
                } else {
                    // Token expiry is checked first, then server busy, then the server's own
                    // message, with a generic string as the last fallback.
                    if (response.isTokenOverDue()) {
                        view.createRoomFail(context.resources.getString(R.string.re_login_tpsl))
                    } else if (response.isServerBusy()) {
                        view.createRoomFail(context.resources.getString(R.string.server_busy_tpsl))
                    } else {
                        view.createRoomFail(
                            response.message
                                ?: context.resources.getString(R.string.data_abnormal_tpsl)
                        )
                    }
                }
            } catch (throwable: Throwable) {
                view.createRoomFail(throwable.handleException().message)
            }
        }
    }

    override fun sendSMS(sessionId: String, request: SendSMSRequest, isResend: Boolean) {
        // On a resend no loading text is shown, yet hideLoading in finally still runs for every
        // call.
        if (!isResend) {
            view.showLoading("加载中")
        }

        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    remoteService
                        .sendSMS(sessionId, RequestUtils.createRequest(request))
                        .blockingFirst()
                }
                // Only the success flag is checked here, because sendSMSSucc takes no data.
                if (response.isSuccess()) {
                    view.sendSMSSucc()
                } else {
                    view.sendSMSFail(
                        response.message
                            ?: "发送验证码失败，请稍后重试"
                    )
                }
            } catch (throwable: Throwable) {
                view.sendSMSFail(throwable.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }

    override fun verifySMS(sessionId: String, request: VerifySMSRequest) {
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    remoteService
                        .verifySMS(sessionId, RequestUtils.createRequest(request))
                        .blockingFirst()
                }
                // A successful response whose data has pass false counts as a wrong code. It gets
                // the server message or the default text.
                if (response.isSuccess() && response.data != null && response.data.pass) {
                    view.verifySMSSucc(response.data)
                } else {
                    view.verifySMSFail(response.message ?: "验证码输入错误")
                }
            } catch (throwable: Throwable) {
                view.verifySMSFail(throwable.handleException().message)
            }
        }

    }

    override fun getVerifySession(request: LocalVerifySessionRequest) {
        // The spinner is shown before the coroutine starts. The finally block hides it after
        // success, failure or an exception.
        view.showLoading("加载中")
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    service.getVerifySession(RequestUtils.createRequest(request))
                        .blockingFirst()
                }
                if (response.isSuccess() && response.data != null) {
                    view.getVerifySessionSucc(response.data)
                } else {
                    // The same three-step message mapping as createRoom.
                    if (response.isTokenOverDue()) {
                        view.getVerifySessionFail(context.resources.getString(R.string.re_login_tpsl))
                    } else if (response.isServerBusy()) {
                        view.getVerifySessionFail(context.resources.getString(R.string.server_busy_tpsl))
                    } else {
                        view.getVerifySessionFail(
                            response.message
                                ?: context.resources.getString(R.string.data_abnormal_tpsl)
                        )
                    }
                }
            } catch (throwable: Throwable) {
                view.getVerifySessionFail(throwable.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }
}
