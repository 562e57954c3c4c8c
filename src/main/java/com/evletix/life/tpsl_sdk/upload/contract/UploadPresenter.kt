/*
 * Presenter that sends an IUploadView's upload, re-record, room, SMS and verify-session requests.
 * Each method launches a coroutine on the shared job with launchUI and runs the blocking RxJava
 * call inside withContextCommonPool. It then calls the view's matching success or failure
 * callback. Failure text comes from the server-busy and token-overdue flags, checked in an order
 * that differs by method, and otherwise from the response message or a fallback string. Thrown
 * errors go through handleException. The only mutable state is the set of contract numbers already
 * re-recorded by this presenter instance.
 */
package com.evletix.life.tpsl_sdk.upload.contract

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
import com.evletix.life.tpsl_sdk.service.model.UploadInfoRequest
import com.evletix.life.tpsl_sdk.service.model.UploadNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

internal class UploadPresenter(private val context: Context) : BasePresenterImpl<IUploadView>(), IUploadPresenter {

    /**
     * RecordService serves the upload-info, upload-notify, re-record and verify-session calls, and
     * MeetingService serves room creation and SMS. Both are created once per presenter.
     */
    private val service: RecordService = ServiceManager.instance.createService(RecordService::class.java)

    private val remoteService: MeetingService = ServiceManager.instance.createService(MeetingService::class.java)

    /**
     * Holds each contNo whose re-record notify succeeded, so repeat requests can skip the network.
     * It lives only as long as this presenter, and duplicate adds are ignored.
     */
    private var alReadyRerecordSet = HashSet<String>()

    /**
     * This is a chain of two requests. The source is zipped and upload info is fetched, and the
     * notify request is sent only after that succeeds. On success the view receives the
     * upload-info data, not the notify response data.
     */
    override fun uploadNotify(request: UploadNotifyRequest, infoRequest: UploadInfoRequest, srcFilePath: String, zipFilePath: String) {
        view.showLoading("初始化中...")
        launchUI(job) {

            try {
                val infoBody = RequestUtils.createRequest(infoRequest)
                // Zipping runs before the info request in the same background block, so a zip
                // failure throws into the catch below and no request is sent.
                val uploadInfoResponse = withContextCommonPool {
                    FileUtils.zipFiles(srcFilePath, zipFilePath)
                    service.getUploadInfo(infoBody).blockingFirst()
                }

                // A success flag with null data counts as a failure, so the notify request is
                // never sent without upload info to pass on.
                if (uploadInfoResponse.isSuccess && uploadInfoResponse.data != null) {
                    val body = RequestUtils.createRequest(request)
                    val response = withContextCommonPool {
                        service.uploadNotify(body).blockingFirst()
                    }

                    if (response.isSuccess && response.data != null) {
                        view.uploadNotifySucc(uploadInfoResponse.data)
                    } else {
                        if (response.isServerBusy) {
                            view.uploadNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
                        } else if (response.isTokenOverDue) {
                            view.uploadNotifyFail(context.resources.getString(R.string.re_login_tpsl))
                        } else {
                            view.uploadNotifyFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                        }
                    }
                } else {
                    if (uploadInfoResponse.isServerBusy) {
                        view.uploadNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
                    } else if (uploadInfoResponse.isTokenOverDue) {
                        view.uploadNotifyFail(context.resources.getString(R.string.re_login_tpsl))
                    } else {
                        view.uploadNotifyFail(uploadInfoResponse.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }

            } catch (e: Throwable) {
                // This catch covers zipping, request building and network errors alike, and each
                // reaches the view as a uploadNotifyFail message.
                view.uploadNotifyFail(e.handleException().message)
            } finally {
                // hideLoading runs on every path, including after exceptions, matching the
                // showLoading called before launch.
                view.hideLoading()
            }
        }
    }

    override fun reRecordNotify(request: UploadNotifyRequest) {
        // For a contract already re-recorded here, success is reported at once, with no loading
        // indicator and no request.
        if (alReadyRerecordSet.contains(request.contNo)) {
            view.reRecordNotifySucc()
            return
        }

        view.showLoading("处理中...")
        launchUI(job) {
            try {
                val body = RequestUtils.createRequest(request)
                val response = withContextCommonPool {
                    service.reRecordNotify(body).blockingFirst()
                }

                if (response.isSuccess && response.data != null) {
                    // The contNo is recorded only after a successful response with data, so failed
                    // attempts can still be retried.
                    alReadyRerecordSet.add(request.contNo)
                    view.reRecordNotifySucc()
                } else {
                    if (response.isServerBusy) {
                        view.reRecordNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
                    } else if (response.isTokenOverDue) {
                        view.reRecordNotifyFail(context.resources.getString(R.string.re_login_tpsl))
                    } else {
                        view.reRecordNotifyFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                view.reRecordNotifyFail(e.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }

    override fun createRoom(request: CreateRoomRequest) {
        // No loading indicator is shown here, and token expiry is checked before server busy,
        // unlike in uploadNotify.
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    remoteService.createRoom(RequestUtils.createRequest(request)).blockingFirst()
                }

                if (response.isSuccess && response.data != null) {
                    view.createRoomSucc(response.data)
                } else {
                    if (response.isTokenOverDue) {
                        view.createRoomFail(context.resources.getString(R.string.re_login_tpsl))
                    } else if (response.isServerBusy) {
                        view.createRoomFail(context.resources.getString(R.string.server_busy_tpsl))
                    } else {
                        view.createRoomFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                view.createRoomFail(e.handleException().message)
            }
        }
    }

    override fun sendSMS(sessionId: String, request: SendSMSRequest, isResend: Boolean) {
        // On a resend no loading indicator is shown, yet the finally block still calls
        // hideLoading.
        if (!isResend) {
            view.showLoading("加载中")
        }

        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    remoteService.sendSMS(sessionId, RequestUtils.createRequest(request)).blockingFirst()
                }
                // Only the success flag is checked. Unlike the other calls, a null data field
                // still counts as sent.
                if (response.isSuccess) {
                    view.sendSMSSucc()
                } else {
                    // A missing server message falls back to a fixed literal, not a string
                    // resource.
                    view.sendSMSFail(response.message ?: "发送验证码失败，请稍后重试")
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
                val response = withContextCommonPool {
                    remoteService.verifySMS(sessionId, RequestUtils.createRequest(request)).blockingFirst()
                }
                // The code counts as verified only when the data's pass flag is true. Every other
                // outcome, including server busy or token expiry, gives the same fixed message,
                // and the server's message is discarded.
                if (response.isSuccess && response.data != null && response.data.pass) {
                    view.verifySMSSucc(response.data)
                } else {
                    view.verifySMSFail("验证码输入错误")
                }
            } catch (e: Throwable) {
                // Verification shows no loading indicator, so no hideLoading is needed.
                view.verifySMSFail(e.handleException().message)
            }
        }
    }

    override fun getVerifySession(request: LocalVerifySessionRequest) {
        view.showLoading("加载中")
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    service.getVerifySession(RequestUtils.createRequest(request)).blockingFirst()
                }
                if (response.isSuccess && response.data != null) {
                    view.getVerifySessionSucc(response.data)
                } else {
                    if (response.isTokenOverDue) {
                        view.getVerifySessionFail(context.resources.getString(R.string.re_login_tpsl))
                    } else if (response.isServerBusy) {
                        view.getVerifySessionFail(context.resources.getString(R.string.server_busy_tpsl))
                    } else {
                        // Unlike the other methods, this fallback ignores response.message and
                        // always shows the generic data-abnormal string.
                        view.getVerifySessionFail(context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                view.getVerifySessionFail(e.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }
}
