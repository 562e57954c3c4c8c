/*
 * Drives the recording screen's server calls and reports each outcome to an IRecordView. Every
 * public method starts a coroutine with launchUI, runs a blocking RxJava call from RecordService
 * inside a common-pool context, and then calls back into the view. Responses are sorted in a fixed
 * order: success (usually also needing non-null data), token expiry, server busy, and finally the
 * server's message or a generic string. Any thrown error goes through handleException, and its
 * message is passed to the view's failure callback. Only recordFinishNotify and recordStartVerify
 * show a loading indicator, so only those two hide it again.
 */
package com.evletix.life.tpsl_sdk.record.contract

import android.content.Context
import android.util.Log
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.RecordService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.RecordStartVerificationRequest
import com.evletix.life.tpsl_sdk.service.model.TrialNotifyRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.asyncCommonPool
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import java.util.ArrayList

class RecordPresenter(private val context: Context) : BasePresenterImpl<IRecordView>(), IRecordPresenter {

    /**
     * Created once per presenter from the ServiceManager singleton and reused by every request
     * below.
     */
    private val service = ServiceManager.instance.createService(RecordService::class.java)

    /**
     * Fetches only the server time; the two-argument overload also fetches geo info.
     */
    override fun init() {
        launchUI(job) {
            try {
                val serverTimeResp = withContextCommonPool {
                    service.getServerTime().blockingFirst()
                }
                when {
                    // Any non-success response or null payload counts as failure. Token expiry is
                    // checked before server busy here, so a response flagged as both asks the user
                    // to log in again.
                    !serverTimeResp.isSuccess || serverTimeResp.data == null -> when {
                        serverTimeResp.isTokenOverDue -> {
                            view.initFail(context.resources.getString(R.string.re_login_tpsl))
                        }
                        serverTimeResp.isServerBusy -> {
                            view.initFail(context.resources.getString(R.string.server_busy_tpsl))
                        }
                        else -> {
                            // The server's own message is preferred, with the generic
                            // data-abnormal text as a fallback.
                            view.initFail(
                                serverTimeResp.message ?: context.resources.getString(
                                    R.string.data_abnormal_tpsl
                                )
                            )
                        }
                    }
                    else -> {
                        // data is non-null here because the first branch catches a null payload.
                        view.initSucc(serverTimeResp.data!!.time)
                    }
                }
            } catch (e: Throwable) {
                // Catches errors from blockingFirst as well as from the view callbacks inside try.
                view.initFail(handleException(e).message)
            }
        }
    }

    override fun init(longitude: String, latitude: String) {
        launchUI(job) {
            try {
                // Both requests start before either is awaited, so the two calls run concurrently
                // rather than one after the other.
                val serverTimeDeferred =
                    asyncCommonPool { service.getServerTime().blockingFirst() }
                val geoInfoDeferred =
                    asyncCommonPool { service.getGeoInfo(longitude, latitude).blockingFirst() }

                // Both results must be available before any decision is made. An exception from
                // either await falls into the catch below.
                val serverTimeResp = serverTimeDeferred.await()
                val geoInfoResp = geoInfoDeferred.await()
                when {
                    // A failure in either response fails the whole init. For example, a good
                    // server time with null geo data still ends in initFail.
                    !serverTimeResp.isSuccess || serverTimeResp.data == null
                            || !geoInfoResp.isSuccess || geoInfoResp.data == null -> {
                        when {
                            serverTimeResp.isTokenOverDue || geoInfoResp.isTokenOverDue -> {
                                view.initFail(context.resources.getString(R.string.re_login_tpsl))
                            }
                            serverTimeResp.isServerBusy || geoInfoResp.isServerBusy -> {
                                view.initFail(context.resources.getString(R.string.server_busy_tpsl))
                            }
                            else -> {
                                // Unlike the one-argument init, the server's message is not used
                                // here; only the generic text is shown.
                                view.initFail(context.resources.getString(R.string.data_abnormal_tpsl))
                            }
                        }
                    }
                    else -> {
                        view.initSucc(serverTimeResp.data!!.time, geoInfoResp.data!!)
                    }
                }
            } catch (e: Throwable) {
                view.initFail(handleException(e).message)
            }
        }
    }

    override fun recordFinishNotify(request: RecordNotifyRequest) {
        // The loading indicator is shown synchronously, before the coroutine starts, so every
        // branch below must call hideLoading.
        view.showLoading("处理中...")
        launchUI(job) {
            try {
                val body = RequestUtils.createRequest(request)
                val response = withContextCommonPool {
                    service.recordFinishNotify(body).blockingFirst()
                }
                when {
                    // Success needs a payload because contNo is read from it. Server busy is
                    // tested before token expiry in this method.
                    response.isSuccess && response.data != null -> {
                        view.hideLoading()
                        view.recordFinishNotifySucc(response.data!!.contNo)
                    }
                    response.isServerBusy -> {
                        view.hideLoading()
                        view.recordFinishNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
                    }
                    response.isTokenOverDue -> {
                        view.hideLoading()
                        view.recordFinishNotifyFail(context.resources.getString(R.string.re_login_tpsl))
                    }
                    else -> {
                        // hideLoading is repeated in each branch and in the catch rather than
                        // placed in a finally block.
                        view.hideLoading()
                        view.recordFinishNotifyFail(
                            response.message
                                ?: context.resources.getString(R.string.data_abnormal_tpsl)
                        )
                    }
                }
            } catch (e: Throwable) {
                view.hideLoading()
                view.recordFinishNotifyFail(handleException(e).message)
            }
        }
    }

    /**
     * No loading indicator is shown for this call.
     */
    override fun trialFinishNotify(request: TrialNotifyRequest) {
        launchUI(job) {
            try {
                val body = RequestUtils.createRequest(request)
                val response = withContextCommonPool {
                    service.trialFinishNotify(body).blockingFirst()
                }
                when {
                    // Success alone is enough here; the payload is never read, so a null data
                    // still counts as success.
                    response.isSuccess -> {
                        view.trialFinishNotifySucc()
                    }
                    response.isTokenOverDue -> {
                        view.trialFinishNotifyFail(context.resources.getString(R.string.re_login_tpsl))
                    }
                    response.isServerBusy -> {
                        view.trialFinishNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
                    }
                    else -> {
                        // The server's message is ignored, and every other failure shows the
                        // generic text.
                        view.trialFinishNotifyFail(context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                view.trialFinishNotifyFail(handleException(e).message)
            }
        }
    }

    /**
     * Fire-and-forget: the upload result is discarded and the view is never notified. This call
     * passes no job to launchUI, unlike the other methods.
     */
    override fun uploadLogFile(filePath: String, policyList: ArrayList<String>) {
        launchUI {
            try {
                // The policy numbers are combined into one string with "|" as the separator and
                // sent as the applyCodes form field.
                val policyNumStr = StringUtils.policyNum2Str(policyList, "|")
                // Builds a multipart body: the first map holds plain form fields, and the second
                // maps the part name logFile to the file path on disk.
                val body = RequestUtils.createFileMultipartRequest(
                    mapOf("appType" to "android", "applyCodes" to policyNumStr),
                    mapOf("logFile" to filePath)
                )
                withContextCommonPool {
                    service.uploadLogFile(body).blockingFirst()
                }
            } catch (e: Throwable) {
                // Upload failures are only printed and logged, so they never reach the UI.
                e.printStackTrace()
                Log.d("record_presenter", "response exception")
            }
        }
    }

    override fun recordStartVerify(request: RecordStartVerificationRequest) {
        // The loading indicator is shown before launching and is cleared only by the finally block
        // below.
        view.showLoading("处理中...")
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    service.verifyRecordStart(RequestUtils.createRequest(request)).blockingFirst()
                }
                when {
                    // A success without data falls through to the later branches and ends as a
                    // failure.
                    response.isSuccess && response.data != null ->
                        view.recordStartVerifySucc(response.data!!)
                    response.isServerBusy -> {
                        view.recordStartVerifyFail(context.resources.getString(R.string.server_busy_tpsl))
                    }
                    response.isTokenOverDue -> {
                        view.recordStartVerifyFail(context.resources.getString(R.string.re_login_tpsl))
                    }
                    else -> {
                        view.recordStartVerifyFail(
                            response.message
                                ?: context.resources.getString(R.string.data_abnormal_tpsl)
                        )
                    }
                }
            } catch (e: Throwable) {
                view.recordStartVerifyFail(handleException(e).message)
            } finally {
                // Runs after success, failure or exception, so the indicator is hidden exactly
                // once per call.
                view.hideLoading()
            }
        }
    }

    override fun getRecordSteps(numbers: ArrayList<String>) {
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    // Request body built from the list of numbers with the flag set to false.
                    service.getRecordSteps(
                        RequestUtils.createRecordStepsRequest(
                            numbers,
                            false
                        )
                    ).blockingFirst()
                }
                when {
                    // Same ordering as recordStartVerify: a payload is needed for success, and
                    // server busy is checked before token expiry.
                    response.isSuccess && response.data != null -> view.getRecordStepsSucc(response.data!!)

                    response.isServerBusy -> {
                        view.getRecordStepsFail(context.resources.getString(R.string.server_busy_tpsl))
                    }

                    response.isTokenOverDue -> {
                        view.getRecordStepsFail(context.resources.getString(R.string.re_login_tpsl))
                    }

                    else -> {
                        view.getRecordStepsFail(
                            response.message
                                    ?: context.resources.getString(R.string.data_abnormal_tpsl)
                        )
                    }
                }
            } catch (e: Throwable) {
                // An error thrown by a callback in the success branch also lands here, which can
                // lead to getRecordStepsFail after getRecordStepsSucc.
                view.getRecordStepsFail(handleException(e).message)
            }
        }
    }
}
