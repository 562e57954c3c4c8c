/*
 * Presenter for the bank upload screen. Each public method shows a loading indicator, starts a
 * coroutine tied to the inherited job, and runs a blocking service call on the common pool through
 * withContextCommonPool. It then maps the response to the view's success or failure callback.
 * Every method checks responses in the same order: success with non-null data, server busy, token
 * overdue, then the server message or a generic data-abnormal string. Thrown errors become a
 * message through handleException, and uploadNotify zips files and fetches upload info before it
 * sends its notification.
 */
package com.evletix.life.tpsl_sdk.bank.upload.contract

import android.content.Context
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.service.BankService
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.RecordService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.UploadInfoRequest
import com.evletix.life.tpsl_sdk.service.model.UploadNotifyRequest
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * The context is used here only to read the localized failure strings.
 */
class BankUploadPresenter(private val context: Context) : BasePresenterImpl<IBankUploadView>(), IBankUploadPresenter {
    /**
     * Both services are created once per presenter from the shared ServiceManager and reused by
     * every call.
     */
    private val recordService = ServiceManager.instance.createService(RecordService::class.java)
    private val bankService = ServiceManager.instance.createService(BankService::class.java)

    /**
     * Sends a re-record notification. On success the view gets only the signal, and hideLoading in
     * finally clears the indicator on every outcome, exceptions included.
     */
    override fun reRecordNotify(request: UploadNotifyRequest) {
        view.showLoading("处理中...")

        launchUI(job) {
            try {
                val body = RequestUtils.createRequest(request)
                // The RxJava call is awaited with blockingFirst, so it runs on the common pool
                // rather than on the UI context where launchUI starts the block.
                val response = withContextCommonPool {
                    recordService.reRecordNotify(body).blockingFirst()
                }
                when {
                    // A success flag alone is not enough, because data must also be non-null; a
                    // success with null data falls through to the busy, token and message checks.
                    response.isSuccess() && response.data != null -> {
                        view.reRecordNotifySucc()
                    }
                    response.isServerBusy() -> {
                        view.reRecordNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
                    }
                    response.isTokenOverDue() -> {
                        view.reRecordNotifyFail(context.resources.getString(R.string.re_login_tpsl))
                    }
                    else -> {
                        // The server's message is shown as is when it is non-null, and only a null
                        // message becomes the generic data-abnormal text.
                        view.reRecordNotifyFail(if (response.message != null)
                            response.message
                        else
                            context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                // Any throwable, including errors surfaced by blockingFirst, is reported through
                // the same failure callback as a rejected response.
                view.reRecordNotifyFail(e.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }

    /**
     * 投保单号查询保单
     */
    override fun queryPolicy(applyOrPolicyCode: String, bankCode: String) {
        view.showLoading("处理中...")

        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    // The code and bank code are passed as plain arguments, so no request body is
                    // built here, unlike the notify methods.
                    bankService.queryPolicy(applyOrPolicyCode, bankCode).blockingFirst()
                }
                when {
                    response.isSuccess() && response.data != null -> {
                        // The queried code is handed back with the policy data so the view can
                        // tell which lookup the result belongs to.
                        view.queryPolicySucc(response.data!!, applyOrPolicyCode)
                    }
                    response.isServerBusy() -> {
                        view.queryPolicyFail(context.resources.getString(R.string.server_busy_tpsl))
                    }
                    response.isTokenOverDue() -> {
                        view.queryPolicyFail(context.resources.getString(R.string.re_login_tpsl))
                    }
                    else -> {
                        view.queryPolicyFail(if (response.message != null)
                            response.message
                        else
                            context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                view.queryPolicyFail(e.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }

    /**
     * 录音录像完成通知
     */
    override fun recordFinishNotify(request: RecordNotifyRequest) {

        view.showLoading("处理中...")

        launchUI(job) {
            try {
                val body = RequestUtils.createRequest(request)
                val response = withContextCommonPool {
                    bankService.recordFinishNotify(body).blockingFirst()
                }
                when {
                    response.isSuccess() && response.data != null -> {
                        // Only the contract number from the response data reaches the view.
                        view.recordFinishNotifySucc(response.data!!.contNo)
                    }
                    response.isServerBusy() -> {
                        view.recordFinishNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
                    }
                    response.isTokenOverDue() -> {
                        view.recordFinishNotifyFail(context.resources.getString(R.string.re_login_tpsl))
                    }
                    else -> {
                        view.recordFinishNotifyFail(if (response.message != null)
                            response.message
                        else
                            context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                view.recordFinishNotifyFail(e.handleException().message)
            }
        }
    }

    override fun uploadNotify(request: UploadNotifyRequest, infoRequest: UploadInfoRequest, srcFilePath: String, zipFilePath: String) {
        view.showLoading("处理中...")
        launchUI(job) {
            try {
                // The info body is built first, and the notification body is built later, only
                // after upload info has come back.
                val body = RequestUtils.createRequest(infoRequest)
                val response = withContextCommonPool {
                    // 录音录像压缩
                    FileUtils.zipFiles(srcFilePath, zipFilePath)
                    recordService.getUploadInfo(body).blockingFirst()
                }
                when {
                    response.isSuccess() && response.data != null -> {
                        val body2 = RequestUtils.createRequest(request)
                        // The second request runs only when the first one returned data, so a
                        // failed info fetch never sends the upload notification.
                        val response2 = withContextCommonPool {
                            recordService.uploadNotify(body2).blockingFirst()
                        }
                        when {
                            response2.isSuccess() && response2.data != null -> {
                                // On success the view receives the upload info from the first
                                // response, not the notification's own data.
                                view.uploadNotifySucc(response.data!!)
                            }
                            response2.isServerBusy() -> {
                                view.uploadNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
                            }
                            response2.isTokenOverDue() -> {
                                view.uploadNotifyFail(context.resources.getString(R.string.re_login_tpsl))
                            }
                            else -> {
                                view.uploadNotifyFail(if (response2.message != null)
                                    response2.message
                                else
                                    context.resources.getString(R.string.data_abnormal_tpsl))
                            }
                        }
                    }
                    // These branches check the first response, so the same failure texts can come
                    // from either stage.
                    response.isServerBusy() -> {
                        view.uploadNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
                    }
                    response.isTokenOverDue() -> {
                        view.uploadNotifyFail(context.resources.getString(R.string.re_login_tpsl))
                    }
                    else -> {
                        view.uploadNotifyFail(if (response.message != null)
                            response.message
                        else
                            context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                view.uploadNotifyFail(e.handleException().message)
            } finally {
                // hideLoading sits in the outer finally, so it runs once, after both stages or
                // after whichever stage failed.
                view.hideLoading()
            }
        }
    }
}
